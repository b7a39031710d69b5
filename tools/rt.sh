#!/bin/bash
# Development aid: runs test classes on a private copy of the tree, so that several people can
# run tests at once: tools/rt.sh NAME 'TestClass[#method],...'. Recompiles main only when it changed.
N=$1; TESTS=$2; D=/tmp/rt-$N
mkdir -p "$D"
rsync -a --delete --exclude target --exclude .git --exclude '.rt-*' /work/main/ "$D/"
cd "$D" || exit 1
SUM=$(find src/main stubs/java stubs/native pom.xml tools -type f | sort | xargs md5sum | md5sum)
if [ "$SUM" != "$(cat target/.mainsum 2>/dev/null)" ]; then
  mvn -B compile > compile.log 2>&1 || { grep -E 'error:|ERROR' compile.log | head -30; echo "main compile failed: $D/compile.log"; exit 1; }
  echo "$SUM" > target/.mainsum
fi
mvn -B build-helper:reserve-network-port@stand-in-port antrun:run@compile-test resources:testResources > test-compile.log 2>&1 || { grep -E 'error:' test-compile.log | head -30; echo "test compile failed: $D/test-compile.log"; exit 1; }
mvn -B build-helper:reserve-network-port@stand-in-port surefire:test -Dtest="$TESTS" -Dsurefire.failIfNoSpecifiedTests=false > test.log 2>&1
grep -E 'Tests run:|FAIL|expected|Exception|Error' test.log | head -40
echo "reports: $D/target/surefire-reports (the *-output.txt files hold the app's log)"
