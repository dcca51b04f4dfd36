#!/bin/sh
# Starts the Eclipse IDE with both plug-ins, the simulated board and the viewer stand-in.
# Builds and assembles it first when needed (mvn package). Workspace, traces and logs go to target/run/.
#   ./start.sh              the viewer path points at stubs/viewer/tracealyzer, launched directly,
#                           traces in target/run/traces, and tracealyzerMajorVersion=4 so the viewer server runs
#   ./start.sh --defaults   the plug-ins' own defaults instead (also TRACEALYZER_DEFAULTS=1)
# Other arguments go to Eclipse. Without $DISPLAY it runs under xvfb-run.
set -e
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
eclipse=ide/target/eclipse
if [ "$1" = "--defaults" ]; then TRACEALYZER_DEFAULTS=1; shift; fi

if [ ! -f $eclipse/configuration/config.ini ] || [ -n "$(find pom.xml 001_tracealyzer 002_ui stubs ide -type f \
		-newer $eclipse/configuration/config.ini -not -path '*/target/*' | head -n 1)" ]; then
	mvn -B -q package -DskipTests
fi

run=$top/target/run
mkdir -p "$run/workspace" "$run/traces"
export VIEWER_STANDIN_LOG="${VIEWER_STANDIN_LOG:-$run/viewer.log}"
custom=$run/customization.ini
if [ -n "$TRACEALYZER_DEFAULTS" ]; then
	: > "$custom"
else
	cat > "$custom" <<EOT
com.nornevo.tracealyzer.ui/tracealyzerPath=$top/stubs/viewer/tracealyzer
com.nornevo.tracealyzer.ui/tracealyzerInMono=false
com.nornevo.tracealyzer.ui/traceDirectory=$run/traces
com.nornevo.tracealyzer.ui/tracealyzerMajorVersion=4
EOT
fi

set -- "${JAVA_HOME:+$JAVA_HOME/bin/}java" -jar "$(ls $eclipse/plugins/org.eclipse.equinox.launcher_*.jar)" \
	-data "$run/workspace" -consoleLog -pluginCustomization "$custom" "$@"
if [ -z "$DISPLAY" ]; then
	set -- xvfb-run -a -s "-screen 0 1280x900x24" "$@"
fi
exec "$@"
