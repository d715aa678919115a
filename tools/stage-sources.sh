#!/usr/bin/env bash
# stage-sources.sh BASEDIR OUT
# Copies src/main/java into OUT for the Kotlin compiler, leaving out the first-commit files
# that tools/build-excludes.txt lists (one shell pattern a line, relative to src/main/java;
# the README says why each stays out). Unchanged files keep their time stamps.
set -euo pipefail
base=$1; out=$2; src=$base/src/main/java
pats=()
if [ -f "$base/tools/build-excludes.txt" ]; then
  while IFS= read -r l; do l=${l%%#*}; l=${l//[[:space:]]/}; [ -n "$l" ] && pats+=("$l"); done < "$base/tools/build-excludes.txt"
fi
mkdir -p "$out"
declare -A keep=()
while IFS= read -r -d '' f; do
  rel=${f#"$src"/}
  skip=0
  for p in "${pats[@]}"; do [[ $rel == $p ]] && { skip=1; break; }; done
  [ $skip = 1 ] && continue
  keep[$rel]=1
  if ! cmp -s "$f" "$out/$rel"; then mkdir -p "$(dirname "$out/$rel")"; cp -p "$f" "$out/$rel"; fi
done < <(find "$src" -type f \( -name '*.kt' -o -name '*.java' \) -print0)
while IFS= read -r -d '' f; do
  rel=${f#"$out"/}
  [ -n "${keep[$rel]:-}" ] || rm -f "$f"
done < <(find "$out" -type f -print0)
echo "stage-sources: ${#keep[@]} files staged, ${#pats[@]} exclude patterns"
