#!/bin/sh
# Prints the number of processes named evo running on this machine
cat /proc/[0-9]*/comm 2>/dev/null | grep -cx evo
