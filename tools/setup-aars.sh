#!/usr/bin/env bash
# setup-aars.sh - make the AndroidX AAR-only artifacts of this build resolvable as jars.
#
# Maven can't put an .aar on a class path, and the AndroidX POMs name many of their
# dependencies as jars although only an .aar exists. This script
#   1. lets Maven resolve the test class path; its error lists every artifact it can't find,
#   2. downloads those as .aar files in one Maven run (a throw-away POM outside this project),
#   3. unzips each classes.jar (+ libs/*.jar) next to it in the local repository as <a>-<v>.jar.
# Together with .mvn/maven.config (tools/aar-handler: type "aar" = a jar on the class path)
# the normal build then resolves everything. Idempotent: a no-op (~2 s) when all is in place.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN="mvn -B -Dstyle.color=never"
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
log=$(mktemp); tmp=""
trap 'rm -rf "$log" $tmp' EXIT

for pass in 1 2 3; do
  if $MVN $DEP_PLUGIN:resolve -DincludeScope=test > "$log" 2>&1; then
    echo "setup-aars: all dependencies resolve"; exit 0
  fi
  list=$(grep -E 'could not be resolved|Could not find artifact' "$log" | sed -E 's/for project [^ ]+//' \
         | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' | awk -F: '{print $1":"$2":"$4}' | sort -u || true)
  if [ -z "$list" ]; then grep ERROR "$log" | head -20; echo "setup-aars: resolution failed (not a missing jar)"; exit 1; fi
  echo "setup-aars: pass $pass, fetching $(echo "$list" | wc -l) AARs"
  tmp=$(mktemp -d)    # outside the project, so .mvn/maven.config (aar handler) does not apply
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>tmp</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    for gav in $list; do IFS=: read -r g a v <<<"$gav"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$tmp/pom.xml"
  (cd "$tmp" && $MVN $DEP_PLUGIN:resolve > fetch.log 2>&1) || { grep ERROR "$tmp/fetch.log" | head -20; echo "setup-aars: AAR download failed"; exit 1; }
  for gav in $list; do IFS=: read -r g a v <<<"$gav"
    d="$REPO/${g//.//}/$a/$v"; aar="$d/$a-$v.aar"; jar="$d/$a-$v.jar"
    x="$tmp/x/$a-$v"; mkdir -p "$x/classes"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$x" 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do    # libs/*.jar (e.g. emoji2's repackaged.jar) are merged in
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$x/classes"; fi
    done
    jar cf "$jar.tmp" -C "$x/classes" . && mv "$jar.tmp" "$jar"   # an empty jar for resource-only AARs
  done
  rm -rf "$tmp"
done
echo "setup-aars: still unresolved after 3 passes"; grep ERROR "$log" | head -5; exit 1
