#!/bin/sh
# Stand-in for the TWELITE MONOSTICK receiver (a device), not the device itself.
# Makes a pseudo-terminal linked at $1 (default /dev/ttyTWE0; root needed for /dev), sends each line
# of standard input to the program ending in CRLF, and prints each line that the program writes back.
# Start the program with --sys.twelite.serial.port=ttyTWE0 (the link's name) to select it.
# Usage: stubs/monostick.sh [/dev/ttyTWE0]
#   then type lines such as :7881150175810000380026C9000C04220000FFFFFFFFFFA7
exec socat STDIO "PTY,link=${1:-/dev/ttyTWE0},raw,echo=0,crlf"
