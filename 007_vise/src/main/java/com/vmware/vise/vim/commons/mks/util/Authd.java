/*
 * Holds the constants of the line-based authd protocol: version numbers, numeric reply codes,
 * command prefixes, reply prefixes and an escape character. Each reply code is the sum of a
 * hundreds-digit type (success, input needed, recoverable error, failure, state change), a
 * tens-digit family and a small index inside that family. AuthdClient reads the leading number of
 * each server line and compares it with these codes. It builds requests by appending arguments to
 * the command prefixes.
 */
package com.vmware.vise.vim.commons.mks.util;

public interface Authd {

   // Authd protocol version
   public static final int VMAUTHD_VERSION_MAJOR = 1;
   public static final int VMAUTHD_VERSION_MINOR = 10;

   // Minimal compatible authd version
   public static final int VMAUTHD_COMPATIBLE_VERSION_MAJOR = 1;
   public static final int VMAUTHD_COMPATIBLE_VERSION_MINOR = 0;

   // FTP-like status code types
   public static final int VMAD_T_SUCCESS    = 200; // Command result.
   public static final int VMAD_T_INPUTREQ   = 300; // More input.
   public static final int VMAD_T_ERROR      = 400; // May recover.
   public static final int VMAD_T_FAIL       = 500; // Won't recover.
   public static final int VMAD_T_TICKET     = 600; // State transition.

   /**
    * Family offsets stay below 100, so adding one to a type never changes the type digit. In the
    * codes here the index inside a family stays below 10, e.g. 500 + 50 + 4 = 554.
    */
   public static final int VMAD_F_SYNTAX     =  0;  // Syntax error.
   public static final int VMAD_F_INF        = 10;  // Info message.
   public static final int VMAD_F_CONNECT    = 20;  // Connection.
   public static final int VMAD_F_AUTH       = 30;  // Authentication.
   public static final int VMAD_F_PERM       = 50;  // Permissions.

   /**
    * These are 220 and 221. The welcome code is what AuthdClient expects on the first server line,
    * and it matches the leading digits of VMAUTHD_HELLO_MSG.
    */
   public static final int VMAD_WELCOME = VMAD_T_SUCCESS + VMAD_F_CONNECT;
   public static final int VMAD_GOODBYE = VMAD_T_SUCCESS + VMAD_F_CONNECT + 1;
   public static final int VMAD_OK      = VMAD_T_SUCCESS + VMAD_F_SYNTAX;

   /**
    * Syntax failures run from 500 to 502, and VMAD_USERFIRST continues the series at 503 even
    * though it is listed with the login codes.
    */
   public static final int VMAD_BADCOMMAND = VMAD_T_FAIL  + VMAD_F_SYNTAX;
   public static final int VMAD_BADARGS    = VMAD_T_FAIL  + VMAD_F_SYNTAX + 1;
   public static final int VMAD_MALFORMED  = VMAD_T_FAIL  + VMAD_F_SYNTAX + 2;

   /**
    * The login codes are 230 for success, 530 for not logged in and 331 for password required.
    * AuthdClient sends USER, expects 331 and answers PASS, then expects 230.
    */
   public static final int VMAD_LOGINOK    = VMAD_T_SUCCESS + VMAD_F_AUTH + 0;
   public static final int VMAD_NOTLOGGEDIN= VMAD_T_FAIL + VMAD_F_AUTH + 0;
   public static final int VMAD_NEEDPASSWD = VMAD_T_INPUTREQ + VMAD_F_AUTH + 1;
   public static final int VMAD_USERFIRST  = VMAD_T_FAIL     + VMAD_F_SYNTAX + 3;

   /**
    * Server-side failures in the info family run from 510 to 514.
    */
   public static final int VMAD_CONFIGPROBLEM= VMAD_T_FAIL + VMAD_F_INF + 0;
   public static final int VMAD_VMSTARTPROBLEM= VMAD_T_FAIL+VMAD_F_INF + 1;
   public static final int VMAD_VMSERVERDPROBLEM=VMAD_T_FAIL+VMAD_F_INF+2;
   public static final int VMAD_TICKETERROR  = VMAD_T_FAIL + VMAD_F_INF + 3;
   public static final int VMAD_CONNECTPROBLEM = VMAD_T_FAIL +VMAD_F_INF+4;

   /**
    * Permission failures run from 550 to 554.
    */
   public static final int VMAD_NOACCESS     = VMAD_T_FAIL + VMAD_F_PERM + 0;
   public static final int VMAD_NOTREGISTERED= VMAD_T_FAIL + VMAD_F_PERM + 1;
   public static final int VMAD_VMBUSY        =VMAD_T_FAIL + VMAD_F_PERM + 2;
   public static final int VMAD_NOSUCHVM      =VMAD_T_FAIL + VMAD_F_PERM + 3;
   public static final int VMAD_NOSUCHSERVICE =VMAD_T_FAIL + VMAD_F_PERM + 4;

   /**
    * This is 630, the state-transition type in the authentication family. VMAUTHD_TICKET_MSG
    * starts with the same number.
    */
   public static final int VMAD_TICKET        = VMAD_T_TICKET + VMAD_F_AUTH + 0;

   public static final String AUTHD_CNX_SECRET = "InSeCuRe";

   /**
    * Command prefixes end in a space so an argument can be appended directly; USER plus the ticket
    * gives one complete command line.
    */
   public static final String VMAUTHD_BANNER_COMMAND        = "BANNER ";
   public static final String VMAUTHD_THUMBPRINT_COMMAND    = "THUMBPRINT ";
   public static final String VMAUTHD_GLOBAL_COMMAND        = "GLOBAL ";
   public static final String VMAUTHD_CONNECT_COMMAND       = "CONNECT ";
   public static final String VMAUTHD_CONNECT_ARGV_COMMAND  = "CONNECT_ARGV ";
   public static final String VMAUTHD_CONNECT_DEBUG_ARGV_COMMAND =
                                             "CONNECT_DEBUG_ARGV ";
   public static final String VMAUTHD_CONNECT_STATS_ARGV_COMMAND =
                                             "CONNECT_STATS_ARGV ";
   public static final String VMAUTHD_CONNECT_NOSTART_COMMAND =
                                             "CONNECT_NOSTART ";
   public static final String VMAUTHD_CONNECT_VPXA_COMMAND       = "CONNECT_VPXA ";
   public static final String VMAUTHD_START_COMMAND         = "START ";
   public static final String VMAUTHD_START_DEBUG_COMMAND   = "STARTDEBUG ";
   public static final String VMAUTHD_TOKENKEY_COMMAND      = "TOKENKEY ";
   public static final String VMAUTHD_USER_COMMAND          = "USER ";
   public static final String VMAUTHD_PLAINTEXT_PASSWD_COMMAND = "PASS ";
   public static final String VMAUTHD_MUNGED_PASSWD_COMMAND = "XPAS ";
   public static final String VMAUTHD_PROXY_COMMAND         = "PROXY ";
   public static final String VMAUTHD_SESSION_COMMAND       = "SESSION ";

   /**
    * Each reply prefix starts with the decimal code of the matching constant above: 200 is
    * VMAD_OK, 220 is VMAD_WELCOME and 630 is VMAD_TICKET.
    */
   public static final String VMAUTHD_CONNECT_MSG = "200 Connect ";
   public static final String VMAUTHD_HELLO_MSG = "220 VMware Authentication " +
                                                  "Daemon Version ";
   public static final String VMAUTHD_STARTED_MSG = "200 Start ";
   public static final String VMAUTHD_TICKET_MSG = "630 Ticket ";

   public static final String VMAUTHD_VMXARGS_SUPPORTED = "VMXARGS supported";

   public static final char VMAUTHD_ESCAPE_CHARACTER = '%';
}
