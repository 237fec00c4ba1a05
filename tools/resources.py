#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, links the app's
res with theirs through Debian's aapt, and writes what Robolectric and the compilers need:
  target/classes                      the AARs' classes (Maven puts no AAR on a class path)
  target/resources.ap_                the linked resources
  target/generated-sources/r          the R classes of the library packages
  target/test-classes/com/android/tools/test_config.properties
The app's own R is src/main/java/pl/ralrelix/qrskaner/R.java; res/values/public.xml pins its ids.
aapt v1 insists that type 0x01 is attr, while R.java has anim at 0x7f01: the app links with anim at
0x7f03, then types 0x01 and 0x03 are swapped throughout the linked apk and its R.txt."""
import os, re, shutil, struct, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "pl.ralrelix.qrskaner"


def unpack_aars():
    """Returns [(package, R.txt text, res dir or None)] of every AAR."""
    libs = []
    classes = os.path.join(TARGET, "classes")
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    aar_dir = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            names = aar.namelist()
            for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with zipfile.ZipFile(aar.open(jar)) as cj:
                    for entry in cj.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            cj.extract(entry, classes)
            package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
            r_txt = aar.read("R.txt").decode() if "R.txt" in names else ""
            res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            res_dir = None
            if res_files:
                res_dir = os.path.join(res_root, name[:-4])
                for entry in res_files:
                    out = os.path.join(res_dir, entry)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = aar.read(entry)
                    if entry.endswith(".xml"):
                        data = rewrite_for_aapt1(entry, data.decode("utf-8")).encode("utf-8")
                    with open(out, "wb") as f:
                        f.write(data)
                res_dir = os.path.join(res_dir, "res")
            libs.append((package, r_txt, res_dir))
    return libs


def rewrite_for_aapt1(entry, text):
    """The three forms newer AARs use that aapt v1 refuses."""
    if entry.split("/")[1].startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

        def bare_framework_attr(m):
            name = re.search(r'name="(android:[^"]+)"', m.group(0))
            return '<attr name="%s"/>' % name.group(1) if name else m.group(0)

        def styleable(m):
            return re.sub(r"<attr\b[^>]*/>", bare_framework_attr, m.group(0))

        text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    else:
        text = text.replace('"@id/', '"@+id/')
    return text


def link(libs):
    scratch = os.path.join(TARGET, "r-scratch")
    shutil.rmtree(scratch, ignore_errors=True)
    os.makedirs(scratch)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-S", APP_RES]
    for _, _, res in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "--min-sdk-version", "24", "-J", scratch,
            "--output-text-symbols", scratch, "-F", apk]
    subprocess.run(cmd, check=True)
    return apk, os.path.join(scratch, "R.txt")


# ---- swapping resource types 0x01 and 0x03 in the linked binary files ----

def swap_id(value):
    top = value >> 16
    if top == 0x7F01:
        return (value & 0xFFFF) | 0x7F030000
    if top == 0x7F03:
        return (value & 0xFFFF) | 0x7F010000
    return value


def swap_u32(buf, pos):
    struct.pack_into("<I", buf, pos, swap_id(struct.unpack_from("<I", buf, pos)[0]))


def swap_value(buf, pos):
    """A Res_value at pos: references and attribute references (plain or dynamic)."""
    if buf[pos + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_u32(buf, pos + 4)


def chunks(buf, start, end):
    while start < end:
        ctype, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, ctype, header, size
        start += size


def swap_string_pool(buf, pos, first, second):
    count, _, flags, strings_start = struct.unpack_from("<IIII", buf, pos + 8)
    offsets = struct.unpack_from("<%dI" % count, buf, pos + 28)
    utf8 = flags & 0x100
    def span(i):
        at = pos + strings_start + offsets[i]
        return (at + 2, at + 6) if utf8 else (at + 2, at + 10)
    (a0, a1), (b0, b1) = span(first), span(second)
    buf[a0:a1], buf[b0:b1] = bytes(buf[b0:b1]), bytes(buf[a0:a1])


def swap_arsc(buf):
    _, _, size = struct.unpack_from("<HHI", buf, 0)
    for pkg, ctype, header, psize in chunks(buf, 12, size):
        if ctype != 0x0200:
            continue
        type_strings = struct.unpack_from("<I", buf, pkg + 268)[0]
        swap_string_pool(buf, pkg + type_strings, 0, 2)
        for pos, ctype, header, csize in chunks(buf, pkg + header, pkg + psize):
            if ctype in (0x0202, 0x0201):
                buf[pos + 8] = {1: 3, 3: 1}.get(buf[pos + 8], buf[pos + 8])
            if ctype == 0x0201:
                count, entries = struct.unpack_from("<II", buf, pos + 12)
                for i in range(count):
                    offset = struct.unpack_from("<I", buf, pos + header + 4 * i)[0]
                    if offset == 0xFFFFFFFF:
                        continue
                    entry = pos + entries + offset
                    esize, eflags = struct.unpack_from("<HH", buf, entry)
                    if eflags & 0x0001:
                        swap_u32(buf, entry + 8)
                        maps = struct.unpack_from("<I", buf, entry + 12)[0]
                        for m in range(maps):
                            item = entry + esize + 12 * m
                            swap_u32(buf, item)
                            swap_value(buf, item + 4)
                    else:
                        swap_value(buf, entry + esize)


def swap_xml(buf):
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for pos, ctype, cheader, csize in chunks(buf, header, size):
        if ctype == 0x0180:
            for at in range(pos + cheader, pos + csize, 4):
                swap_u32(buf, at)
        elif ctype == 0x0102:
            ext = pos + cheader
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        elif ctype == 0x0104:
            swap_value(buf, pos + cheader + 4)


def swap_apk(apk):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, "w") as dst:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == "resources.arsc":
                swap_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                swap_xml(data)
            dst.writestr(info, bytes(data))
    os.replace(tmp, apk)


def swap_r_txt(path):
    with open(path) as f:
        text = f.read()
    text = re.sub(r"0x7f0([13])([0-9a-f]{4})", lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1", m.group(2)), text)
    with open(path, "w") as f:
        f.write(text)
    return text


# ---- R classes of the library packages ----

def symbols(text):
    out = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def write_library_r(libs, merged_text):
    merged = symbols(merged_text)
    out_root = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(out_root, ignore_errors=True)
    done = set()
    for package, r_txt, _ in libs:
        if package in done or package == APP_PACKAGE or not r_txt:
            continue
        done.add(package)
        by_type = {}
        for key in symbols(r_txt):
            if key in merged:
                by_type.setdefault(key[0], []).append(key[1])
        lines = ["package %s;" % package, "", "public final class R {"]
        for rtype in sorted(by_type):
            lines.append("  public static final class %s {" % rtype)
            for name in sorted(by_type[rtype]):
                java_type, value = merged[(rtype, name)]
                lines.append("    public static final %s %s = %s;" % (java_type, name, value))
            lines.append("  }")
        lines.append("}")
        out = os.path.join(out_root, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w") as f:
            f.write("\n".join(lines) + "\n")


def write_test_config(apk):
    out = os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, apk, APP_PACKAGE))


def main():
    libs = unpack_aars()
    apk, r_txt = link(libs)
    swap_apk(apk)
    write_library_r(libs, swap_r_txt(r_txt))
    write_test_config(apk)


if __name__ == "__main__":
    main()
