#!/usr/bin/env bash
# Points music-host.example, the server that the app names, at this machine, where the stand-in in
# stubs/host answers for it. Needs root, once.
grep -q '[[:space:]]music-host\.example\b' /etc/hosts || echo '127.0.0.1 music-host.example' >> /etc/hosts
