#!/usr/bin/env bash
# exec-maven-plugin runs this at generate-sources, after maven-dependency-plugin copied the AARs.
# Args: basedir builddir app-package framework-res.apk output.ap_
set -euo pipefail
base=$1 target=$2 package=$3 framework=$4 apk=$5
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-res.sh: needs aapt and $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# x ZIP DIR: unzip, or the JDK's jar tool where unzip is missing
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi
unpack() {  # unpack AARDIR DEST: each AARDIR/NAME.aar into AARDIR/NAME/, its classes.jar + libs/*.jar into DEST
  local a d j
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d" "$2"; x "$a" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$2"; fi; done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$target/aar" "$target/classes"
[ -d "$target/aar-test" ] && unpack "$target/aar-test" "$target/test-classes"

res=(-S "$base/src/main/res")          # the app's own res first: aapt takes the first match
pkgs=()
for d in "$target"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  # library code reads its own <package>.R: generate one for each AAR with a non-empty R.txt
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen="$target/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
# -0 '': store every entry uncompressed, so AssetManager.openFd() works on any asset
cmd=(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}"
     -I "$framework" -J "$gen" -F "$apk" --custom-package "$package" "${extra[@]}" -0 '')
echo "${cmd[*]}" > "$target/aapt-command.txt"
"${cmd[@]}"
