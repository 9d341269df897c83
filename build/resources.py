#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path and links no Android resources, so this script:
1. unzips each AAR copied to target/aars: its classes.jar and libs/*.jar into target/classes;
2. compiles each AAR's res/ and the app's src/main/res with Debian's aapt2;
3. links them against the framework resources of android-all 14 into target/resources.apk
   (manifest and assets included), writing veldedex.seven.R and the merged R.txt;
4. writes each library's R class (its own names, the merged ids) and compiles them into target/classes;
5. writes Robolectric's test_config.properties, which points at the manifest and resources.apk.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
CLASSES = os.path.join(T, "classes")
AARS = os.path.join(T, "aars")
WORK = os.path.join(T, "aar")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
RES = os.path.join(BASE, "src/main/res")
ASSETS = os.path.join(BASE, "src/main/assets")
GEN = os.path.join(T, "generated-sources/r")


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(" ".join(cmd) + "\n" + r.stdout + r.stderr)
        sys.exit(r.returncode)


def stale(out, *inputs):
    if not os.path.exists(out):
        return True
    t = os.path.getmtime(out)
    for i in inputs:
        for root, _, files in os.walk(i) if os.path.isdir(i) else [(os.path.dirname(i), [], [os.path.basename(i)])]:
            for f in files:
                if os.path.getmtime(os.path.join(root, f)) > t:
                    return True
    return False


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith("/") or n.upper() == "META-INF/MANIFEST.MF" or n.startswith("META-INF/versions/"):
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, "wb") as f:
                f.write(z.read(n))


def expand_macros(resdir):
    """aapt2 2.19 has no <macro>: put each macro's value where @macro/name stands."""
    macros = {}
    pat = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
    files = glob.glob(os.path.join(resdir, "*", "*.xml"))
    for f in files:
        s = open(f, encoding="utf-8").read()
        if "<macro" in s:
            for m in pat.finditer(s):
                macros[m.group(1)] = m.group(2).strip()
            open(f, "w", encoding="utf-8").write(pat.sub("", s))
    if macros:
        for f in files:
            s = open(f, encoding="utf-8").read()
            if "@macro/" in s:
                s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], s)
                open(f, "w", encoding="utf-8").write(s)


def libraries():
    libs = []
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        d = os.path.join(WORK, name)
        stamp = os.path.join(d, ".done")
        if stale(stamp, aar):
            shutil.rmtree(d, ignore_errors=True)
            os.makedirs(d)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unzip_jar(z.read(n), CLASSES)
            res = os.path.join(d, "res")
            if os.path.isdir(res) and os.listdir(res):
                expand_macros(res)
                run("aapt2", "compile", "--dir", res, "-o", os.path.join(d, "res.zip"))
            open(stamp, "w").close()
        pkg = None
        m = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(m):
            g = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
            pkg = g and g.group(1)
        libs.append((name, d, pkg))
    return libs


def framework():
    apk = os.path.join(T, "framework", "framework-res.apk")
    jar = os.path.join(T, "framework", "framework.jar")
    if stale(apk, jar):
        with zipfile.ZipFile(jar) as src, zipfile.ZipFile(apk, "w") as out:
            for n in ("AndroidManifest.xml", "resources.arsc"):
                out.writestr(n, src.read(n))
    return apk


def parse_rtxt(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries


def write_r(pkg, own, merged, out):
    types = {}
    for (typ, name), (jt, _) in own.items():
        if (typ, name) in merged:
            types.setdefault(typ, []).append((jt, name, merged[(typ, name)][1]))
    d = os.path.join(out, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ in sorted(types):
            f.write(f"  public static final class {typ} {{\n")
            for jt, name, value in sorted(types[typ], key=lambda e: e[1]):
                f.write(f"    public static {jt} {name} = {value};\n")
            f.write("  }\n")
        f.write("}\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    libs = libraries()
    fw = framework()
    app_flat = os.path.join(T, "res", "app.zip")
    os.makedirs(os.path.dirname(app_flat), exist_ok=True)
    if stale(app_flat, RES):
        run("aapt2", "compile", "--dir", RES, "-o", app_flat)
    apk = os.path.join(T, "resources.apk")
    rtxt = os.path.join(T, "R.txt")
    inputs = [MANIFEST, app_flat] + ([ASSETS] if os.path.isdir(ASSETS) else [])
    if stale(apk, *inputs) or stale(rtxt, *inputs):
        cmd = ["aapt2", "link", "-I", fw, "--manifest", MANIFEST, "--auto-add-overlay",
               "--java", GEN, "--output-text-symbols", rtxt, "-o", apk]
        for _, d, _ in libs:
            if os.path.exists(os.path.join(d, "res.zip")):
                cmd += ["-R", os.path.join(d, "res.zip")]
        cmd += ["-R", app_flat]
        if os.path.isdir(ASSETS):
            cmd += ["-A", ASSETS]
        shutil.rmtree(GEN, ignore_errors=True)
        run(*cmd)
        merged = parse_rtxt(rtxt)
        lib_src = os.path.join(T, "library-r")
        shutil.rmtree(lib_src, ignore_errors=True)
        done = set()
        for _, d, pkg in libs:
            own = os.path.join(d, "R.txt")
            if pkg and pkg != "veldedex.seven" and pkg not in done and os.path.exists(own) and os.path.getsize(own):
                done.add(pkg)
                write_r(pkg, parse_rtxt(own), merged, lib_src)
        sources = glob.glob(os.path.join(lib_src, "**", "R.java"), recursive=True)
        if sources:
            listing = os.path.join(T, "library-r.txt")
            open(listing, "w").write("\n".join(sources))
            run("javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES, "@" + listing)
    cfg = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\nandroid_custom_package=veldedex.seven\n")


if __name__ == "__main__":
    main()
