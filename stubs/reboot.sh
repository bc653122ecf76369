#!/bin/sh
# Stand-in for the OS reboot script at sys.reboot.file.path: it does not reboot, it records each
# request with the time in $REBOOT_LOG (default /tmp/reboot-requests.log).
echo "$(date '+%Y-%m-%d %H:%M:%S') reboot requested" >> "${REBOOT_LOG:-/tmp/reboot-requests.log}"
