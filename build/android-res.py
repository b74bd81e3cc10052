#!/usr/bin/env python3
"""Android side of the Maven build (generate-sources), since Maven itself puts no AAR on a class path.

Unpacks every AAR that dependency:copy-dependencies left in target/aars/{main,test}: its classes.jar and
libs/*.jar go to target/classes (test AARs to target/test-classes), each kotlin_module under its own name.
Then runs Debian's aapt once over the app's res and every AAR's res, making R for the app and each library
package and the resources APK that Robolectric reads, compiles the R classes, and writes Robolectric's
test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = sys.argv[1]
target = os.path.join(base, "target")
app_res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")


def newest(paths):
    times = [os.path.getmtime(os.path.join(d, f)) for p in paths for d, _, fs in os.walk(p) for f in fs]
    times += [os.path.getmtime(p) for p in paths if os.path.isfile(p)]
    return max(times or [0])


main_aars = sorted(glob.glob(os.path.join(target, "aars/main/*.aar")))
main_names = {os.path.basename(a) for a in main_aars}
# The test copy holds the compile AARs too: only those that are the tests' own are kept from it.
aars = main_aars + [a for a in sorted(glob.glob(os.path.join(target, "aars/test/*.aar")))
                    if os.path.basename(a) not in main_names]
apk = os.path.join(target, "resources.ap_")
if os.path.exists(apk) and os.path.getmtime(apk) > newest([app_res, manifest, __file__] + aars) \
        and os.path.exists(os.path.join(target, "classes/com/calrodor/qun/R.class")):
    sys.exit(0)

unpacked = os.path.join(target, "aars/unpacked")
shutil.rmtree(unpacked, ignore_errors=True)
res_dirs, packages = [], []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out_classes = os.path.join(target, "test-classes" if "/aars/test/" in aar else "classes")
    here = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(here)
    for jar in [os.path.join(here, "classes.jar")] + glob.glob(os.path.join(here, "libs/*.jar")):
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith("/"):
                    continue
                dest = entry
                if entry.startswith("META-INF/") and entry.endswith(".kotlin_module"):
                    dest = "META-INF/%s_%s" % (name, os.path.basename(entry))
                path = os.path.join(out_classes, dest)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(z.read(entry))
    res = os.path.join(here, "res")
    if os.path.isdir(res):
        # aapt v1 with API-29 framework-res refuses <id name=""/> and android:lStar.
        for xml in glob.glob(os.path.join(res, "values*/*.xml")):
            text = open(xml, encoding="utf-8").read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            fixed = "\n".join(l for l in fixed.split("\n") if "android:lStar" not in l)
            if fixed != text:
                open(xml, "w", encoding="utf-8").write(fixed)
        res_dirs.append(res)
    rtxt = os.path.join(here, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(here, "AndroidManifest.xml")).read()).group(1)
        packages.append(pkg)

gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
       "-S", app_res]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk, "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

r_files = glob.glob(os.path.join(gen, "**/R.java"), recursive=True)
for r in r_files:
    text = open(r, encoding="utf-8").read()
    m = re.search(r"public static final int ColorStateListItem_lStar=(\w+);", text)
    if m and "ColorStateListItem_android_lStar" not in text:
        text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar="
                            + m.group(1) + ";")
        open(r, "w", encoding="utf-8").write(text)
subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", os.path.join(target, "classes")] + r_files,
               check=True)

assets = os.path.join(target, "assets")
os.makedirs(assets, exist_ok=True)
config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
            "android_custom_package=com.calrodor.qun\n" % (manifest, assets, apk))
