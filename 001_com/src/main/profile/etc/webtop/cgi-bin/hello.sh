#!/bin/sh
# A small CGI: a plain text greeting for the console user it runs for.
echo "Content-type: text/plain"
echo ""
echo "Hello ${WEBTOP_USER}"
