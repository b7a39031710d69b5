#!/bin/bash
# Quick whole-tree Kotlin compile for development, without Maven: compiles
# src/main/java (all of it, or minus tools/excluded.txt with --excluded) + stubs/java
# + the generated R into a scratch folder and writes the compiler's messages to
# target/kc-<pid>.log (printed at the end). Needs one `mvn compile` run first
# (for target/kc-*.txt). `tools/kc.sh --test` compiles src/test/kotlin + stubs/server
# against target/classes as well.
cd "$(dirname "$0")/.."
T=$PWD/target
OUT=$(mktemp -d /tmp/kc-out.XXXX)
LOG=$T/kc-$$.log
if [ "$1" = "--excluded" ]; then
  SRC=$(find src/main/java -name '*.kt' -o -name '*.java' | grep -v -F -f <(sed 's|^|src/main/java/|' tools/excluded.txt))
else
  SRC=$(find src/main/java -name '*.kt' -o -name '*.java' | grep -v androidx/cardview/R.java)
fi
CP=$(cat "$T/kc-classpath.txt")
ARGS=(-d "$OUT" -classpath "$CP" -no-stdlib -no-reflect -Xskip-metadata-version-check -jvm-target 1.8 -nowarn -Xnullability-annotations=@android.annotation:warn
  -Xplugin="$T/kotlin-plugin/kotlin-android-extensions.jar"
  -P "plugin:org.jetbrains.kotlin.android:package=mob.exchange.tech.conn,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res")
if [ "$1" = "--test" ]; then
  ARGS=(-d "$OUT" -classpath "$CP:$T/classes:$(cat "$T/kc-test-classpath.txt" 2>/dev/null)" -no-stdlib -no-reflect
    -Xskip-metadata-version-check -jvm-target 1.8 -nowarn -Xnullability-annotations=@android.annotation:warn)
  SRC="src/test/kotlin stubs/server"
else
  SRC="$SRC stubs/java $T/generated-sources/r"
fi
echo $SRC | tr ' ' '\n' > "$OUT.args"
# at most two compiles at once on this machine
exec 9>/tmp/kc.lock.$((RANDOM % 2))
flock 9
java -Xmx3g -cp "$(cat "$T/kc-compiler-classpath.txt")" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler "${ARGS[@]}" "@$OUT.args" > "$LOG" 2>&1
RC=$?
grep -c '^error\|: error:' "$LOG" | sed 's/^/errors: /'
echo "log: $LOG (exit $RC)"
rm -rf "$OUT" "$OUT.args"
