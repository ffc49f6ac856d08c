#!/bin/sh
# Builds the native camera stand-ins in stubs/native (uEye "uEye4J" and DirectShow "CAVIGrabber")
# with gcc into <root>/ueye/<platform>/ and <root>/cavigrabber/<platform>/, the folders from which
# DynamicLibs loads them. Each argument is a root (relative to the project root); default libcache.
# The tracker and the tests look in ./libcache of their working directory, so for the tests:
#   stubs/build.sh libcache target/test-run/libcache
set -e
cd "$(dirname "$0")/.."
# The platform folder as DynamicLibs.currentPlatform() names it.
if [ "$(uname -s)" = Darwin ]; then
	platform=osx; ext=dylib; shared=-dynamiclib
elif [ "$(getconf LONG_BIT)" = 64 ]; then
	platform=linux64; ext=so; shared=-shared
elif [ "$(uname -m | cut -c1-3)" = arm ]; then
	platform=linuxarm; ext=so; shared=-shared
else
	platform=linux32; ext=so; shared=-shared
fi
for root in "${@:-libcache}"; do
	for lib in ueye:uEye4J:ueye4j cavigrabber:CAVIGrabber:cavigrabber; do
		folder=$root/${lib%%:*}/$platform
		name=${lib#*:}; name=lib${name%%:*}.$ext
		mkdir -p "$folder"
		soname=-Wl,-soname,$name
		[ "$ext" = dylib ] && soname=-Wl,-install_name,$name
		gcc $shared -fPIC -O2 -pthread $soname -o "$folder/$name" "stubs/native/${lib##*:}.c" -lm
	done
done
