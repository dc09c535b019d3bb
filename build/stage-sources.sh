#!/bin/bash
# Copies src/main/java to target/staged-java, leaving out each file listed in
# build/staged-excludes.txt (paths under src/main/java; '#' starts a comment).
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/staged-java
mkdir -p target/staged-java
cp -r src/main/java/. target/staged-java/
sed 's/#.*//' build/staged-excludes.txt | while read -r f; do
  [ -n "$f" ] && rm -f "target/staged-java/$f"
done
exit 0
