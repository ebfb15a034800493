#!/bin/sh
# Stand-in for the analytics upload tool (UploadFromDB), a program we cannot have. The service desk
# writes ../conf/common_params.conf (SERVER_URL, EMAIL_ID, AUTH_TOKEN, WORKSPACE, IMPORT_TYPE,
# FROM_DATE, CA_FILE) and one CSV file per table into ../temp, then runs this script. It posts each
# CSV file to the analytics server's /api/upload (trusting CA_FILE when given) and writes the result
# that the service desk then reads: ../uploadstatus/uploadstatus.xml with status Success or Failed,
# the reason, the workspace id and the rows the workspace's tables hold. It logs to ../logs.
cd "$(dirname "$0")/.." || exit 1
CONF=conf/common_params.conf
STATUS=uploadstatus/uploadstatus.xml
mkdir -p uploadstatus logs
LOG=logs/upload.log

param() { sed -n "s/^$1=//p" "$CONF" | head -n 1; }
xml() { printf '%s' "$1" | sed 's/&/\&amp;/g; s/"/\&quot;/g; s/</\&lt;/g; s/>/\&gt;/g'; }
result() {
    printf '<UploadStatus status="%s" message="%s" workspaceId="%s" rows="%s"/>\n' "$1" "$(xml "$2")" "$3" "$4" > "$STATUS"
    echo "$(date '+%Y-%m-%d %H:%M:%S') $1: $2" >> "$LOG"
}

if [ ! -f "$CONF" ]; then
    result Failed "$CONF is missing" "" 0
    exit 1
fi
SERVER=$(param SERVER_URL)
EMAIL=$(param EMAIL_ID)
TOKEN=$(param AUTH_TOKEN)
WORKSPACE=$(param WORKSPACE)
IMPORT_TYPE=$(param IMPORT_TYPE)
CA_FILE=$(param CA_FILE)
echo "$(date '+%Y-%m-%d %H:%M:%S') $IMPORT_TYPE upload to $SERVER, workspace $WORKSPACE, from date $(param FROM_DATE)" >> "$LOG"

TOTAL=0
WS_ID=""
for FILE in temp/*.csv; do
    [ -f "$FILE" ] || continue
    TABLE=$(basename "$FILE" .csv)
    ANSWER=$(curl -sS ${CA_FILE:+--cacert "$CA_FILE"} -w 'http_status=%{http_code}\n' -X POST \
        -H "X-User-Email: $EMAIL" -H "Authorization: Bearer $TOKEN" -H "X-Workspace: $WORKSPACE" \
        -H "X-Table: $TABLE" -H "X-Import-Type: $IMPORT_TYPE" -H "Content-Type: text/csv" \
        --data-binary "@$FILE" "$SERVER/api/upload" 2>&1)
    CODE=$(printf '%s\n' "$ANSWER" | sed -n 's/^http_status=//p')
    if [ "$CODE" != "200" ]; then
        REASON=$(printf '%s\n' "$ANSWER" | sed -n 's/^message=//p')
        [ -n "$REASON" ] || REASON=$(printf '%s\n' "$ANSWER" | head -n 1)
        result Failed "Table $TABLE: $REASON" "$WS_ID" "$TOTAL"
        exit 1
    fi
    WS_ID=$(printf '%s\n' "$ANSWER" | sed -n 's/^workspaceId=//p')
    ROWS=$(printf '%s\n' "$ANSWER" | sed -n 's/^rows=//p')
    TOTAL=$((TOTAL + ROWS))
    echo "$(date '+%Y-%m-%d %H:%M:%S') $TABLE: $ROWS rows in the workspace" >> "$LOG"
done
if [ -z "$WS_ID" ]; then
    result Failed "There was no table to upload" "" 0
    exit 1
fi
result Success "$TOTAL rows in workspace $WORKSPACE" "$WS_ID" "$TOTAL"
