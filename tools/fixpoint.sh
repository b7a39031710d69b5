#!/bin/bash
# Development aid: compiles with tools/excluded.txt and adds every first-commit source
# file that still has compiler errors to it, until the rest compiles.
cd "$(dirname "$0")/.."
for i in $(seq 1 15); do
  OUT=$(bash tools/kc.sh --excluded); echo "$OUT"
  LOG=$(echo "$OUT" | sed -n 's/^log: \([^ ]*\).*/\1/p')
  BAD=$(grep -o '^src/main/java/[^:]*\.\(kt\|java\)' "$LOG" | sort -u | sed 's|^src/main/java/||')
  STUB=$(grep -o '^stubs/[^:]*\.\(kt\|java\)' "$LOG" | sort -u)
  [ -n "$STUB" ] && { echo "errors in stubs: $STUB"; exit 1; }
  [ -z "$BAD" ] && { grep -q 'error' "$LOG" && { grep error "$LOG" | head; exit 1; }; echo "compiles"; exit 0; }
  echo "$BAD" >> tools/excluded.txt; echo "excluding $(echo "$BAD" | wc -l) more"
done
