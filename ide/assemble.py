#!/usr/bin/env python3
"""Turns the Maven jars in <plugins> into an Eclipse install in <eclipse>:
   plugins/<bsn>_<version>.jar (jars without an OSGi manifest get one that exports every package),
   configuration/config.ini and org.eclipse.equinox.simpleconfigurator/bundles.info.
   Removes <plugins> when done, since copy-dependencies never deletes stale jars.
usage: assemble.py <plugins> <eclipse>"""
import os, re, shutil, sys, zipfile

# names Eclipse bundles require these jars by; any other jar without a manifest keeps its artifactId
NAMES = {"batik-css": "org.apache.batik.css", "batik-util": "org.apache.batik.util",
         "batik-i18n": "org.apache.batik.i18n", "batik-constants": "org.apache.batik.constants",
         "batik-shared-resources": "org.apache.batik.shared.resources",
         "xmlgraphics-commons": "org.apache.xmlgraphics", "xml-apis-ext": "org.w3c.css.sac",
         "commons-logging": "org.apache.commons.logging", "eclipse-cdt-core": "org.eclipse.cdt.core"}
# extensions of the CDT core jar need all of CDT: only its classes are wanted
DROP = ("plugin.xml", "plugin.properties", ".options", "OSGI-INF/")
# imports that nothing here provides and that Eclipse's own copies mark optional
OPTIONAL = {"org.apache.commons.jxpath": ("javax.servlet", "org.jdom", "org.apache.commons.beanutils")}
# start levels as in an Eclipse SDK
START = {"org.eclipse.osgi": (-1, True), "org.eclipse.equinox.simpleconfigurator": (1, True),
         "org.apache.felix.scr": (2, True), "org.eclipse.equinox.common": (2, True),
         "org.eclipse.equinox.event": (2, True), "org.eclipse.core.runtime": (4, True)}


def headers(text):
    result, key = {}, None
    for line in text.replace("\r", "").split("\n"):
        if line.startswith(" ") and key:
            result[key] += line[1:]
        elif ":" in line:
            key, value = line.split(":", 1)
            result[key] = value.strip()
    return result


def fold(lines):
    out = []
    for line in lines:
        while len(line.encode()) > 70:
            out.append(line[:70])
            line = " " + line[70:]
        out.append(line)
    return "\n".join(out) + "\n\n"


def clauses(value):
    out, quoted, cur = [], False, ""
    for ch in value:
        if ch == '"':
            quoted = not quoted
        if ch == "," and not quoted:
            out.append(cur.strip())
            cur = ""
        else:
            cur += ch
    return out + ([cur.strip()] if cur.strip() else [])


def osgi_version(text):
    m = re.match(r"(\d+)(?:\.(\d+))?(?:\.(\d+))?(?:[.\-+](.*))?$", text)
    version = ".".join(str(int(x or 0)) for x in m.groups()[:3])
    return version + ("." + re.sub(r"[^A-Za-z0-9_-]", "_", m.group(4)) if m.group(4) else "")


def rewrite(src, dst, manifest, keep=lambda name: True):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as zout:
        zout.writestr("META-INF/MANIFEST.MF", manifest)
        for name in zin.namelist():
            if name != "META-INF/MANIFEST.MF" and not name.upper().endswith((".SF", ".RSA", ".DSA")) and keep(name):
                zout.writestr(name, zin.read(name))


def install(src, plugins):
    with zipfile.ZipFile(src) as z:
        names = z.namelist()
        h = headers(z.read("META-INF/MANIFEST.MF").decode("utf8")) if "META-INF/MANIFEST.MF" in names else {}
    if "Bundle-SymbolicName" in h:
        bsn, version = h["Bundle-SymbolicName"].split(";")[0].strip(), h["Bundle-Version"]
        dst = os.path.join(plugins, f"{bsn}_{version}.jar")
        if bsn in OPTIONAL:
            with zipfile.ZipFile(src) as z:
                raw = z.read("META-INF/MANIFEST.MF").decode("utf8").replace("\r", "")
            lines = raw.replace("\n ", "").split("\n")
            for i, line in enumerate(lines):
                if line.startswith("Import-Package:"):
                    cl = [c + ";resolution:=optional" if c.split(";")[0].strip().startswith(OPTIONAL[bsn]) else c
                          for c in clauses(line.split(":", 1)[1])]
                    lines[i] = "Import-Package: " + ",".join(cl)
            rewrite(src, dst, fold([l for l in lines if l]))
        else:
            shutil.copy(src, dst)
        return bsn, version, dst
    m = re.match(r"(.+?)-(\d[\w.\-+]*)\.jar$", os.path.basename(src))
    bsn, version = NAMES.get(m.group(1), m.group(1)), osgi_version(m.group(2))
    packages = sorted({os.path.dirname(n).replace("/", ".") for n in names
                       if n.endswith(".class") and "/" in n and not n.startswith("META-INF")})
    lines = ["Manifest-Version: 1.0", "Bundle-ManifestVersion: 2",
             f"Bundle-SymbolicName: {bsn}", f"Bundle-Version: {version}"]
    if packages:
        lines.append("Export-Package: " + ",".join(f'{p};version="{version}"' for p in packages))
    lines.append("DynamicImport-Package: *")
    dst = os.path.join(plugins, f"{bsn}_{version}.jar")
    rewrite(src, dst, fold(lines), lambda name: not name.startswith(DROP))
    return bsn, version, dst


def main():
    src, eclipse = sys.argv[1], sys.argv[2]
    plugins = os.path.join(eclipse, "plugins")
    shutil.rmtree(eclipse, ignore_errors=True)
    os.makedirs(plugins)
    bundles = [install(os.path.join(src, f), plugins) for f in sorted(os.listdir(src)) if f.endswith(".jar")]
    config = os.path.join(eclipse, "configuration")
    os.makedirs(os.path.join(config, "org.eclipse.equinox.simpleconfigurator"))
    with open(os.path.join(config, "org.eclipse.equinox.simpleconfigurator", "bundles.info"), "w") as out:
        out.write("#version=1\n")
        for bsn, version, dst in bundles:
            if bsn != "org.eclipse.equinox.launcher":
                level, start = START.get(bsn, (4, False))
                out.write(f"{bsn},{version},plugins/{os.path.basename(dst)},{level},{str(start).lower()}\n")
    configurator = next(os.path.basename(d) for b, _, d in bundles if b == "org.eclipse.equinox.simpleconfigurator")
    with open(os.path.join(config, "config.ini"), "w") as out:
        out.write(f"osgi.bundles=reference\\:file\\:{configurator}@1\\:start\n"
                  "org.eclipse.equinox.simpleconfigurator.configUrl=file\\:org.eclipse.equinox.simpleconfigurator/bundles.info\n"
                  "osgi.bundles.defaultStartLevel=4\n"
                  "eclipse.application=org.eclipse.ui.ide.workbench\n")
    shutil.rmtree(src)
    print(len(bundles), "bundles in", eclipse)


main()
