#!/bin/bash
# Starts the Eclipse IDE workbench with the Panther plug-in installed, from the
# bundles that "mvn verify" gathered in repository/target/repository/plugins.
# Usage: SMBASE=$PWD/stubs ./run-eclipse.sh <workspace>
set -e
[ $# -eq 1 ] || { echo "usage: $0 <workspace>" >&2; exit 2; }
root=$(cd "$(dirname "$0")" && pwd)
install=$root/repository/target/repository
plugins=$install/plugins
[ -d "$plugins" ] || { echo "$plugins is missing: run mvn verify first" >&2; exit 1; }
config=$root/repository/target/configuration
rm -rf "$config" && mkdir -p "$config"
bundles=
for jar in "$plugins"/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi_*) framework=$jar; continue ;;
	org.eclipse.equinox.launcher_*) launcher=$jar; continue ;;
	org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) start=@2:start ;;
	org.eclipse.core.runtime_*) start=@4:start ;;
	*) start= ;;
	esac
	bundles=$bundles${bundles:+,}reference:file:$jar$start
done
cat > "$config/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
exec java -Dosgi.framework=file:"$framework" -jar "$launcher" \
	-install "$install" -configuration "$config" -data "$1"
