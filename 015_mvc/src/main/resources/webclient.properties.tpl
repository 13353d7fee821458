# Configuration of the client, created from webclient.properties.tpl on the first start.
# Each setting here overrides the one of default.properties.
# local.development=true   reads the feature states from $VMWARE_CFG_DIR/vsphereFeatures/vsphereFeatures.cfg
# Minutes a session lasts without a request
session.timeout=120
