#!/usr/bin/env python3
"""Resource step of the Maven build (run by the pom at generate-sources, from the project folder).

Unpacks the AARs that maven-dependency-plugin copied to target/aar/main (app) and target/aar/test
(test-only) into target/classes and target/test-classes, patches the aapt2-only syntax of their res
copies for Debian's aapt v1, runs one aapt over the app's and the libraries' res (R.java for the app,
target/R.txt, target/resources.ap_ for Robolectric), and writes each library's own R class from its
R.txt with the final values.
"""
import os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(T, 'aar', 'tmp.jar')
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.startswith('META-INF/'):
                            j.extract(entry, into)
                os.remove(jar)


def patch_res(res):
    for folder, _, files in os.walk(res):
        for file in files:
            path = os.path.join(folder, file)
            if not file.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            if os.path.basename(folder).startswith('layout'):
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def library_r(package, r_txt, final):
    classes = {}
    for line in open(r_txt):
        kind, rtype, name = line.split()[:3]
        value = final.get((rtype, name))
        if value is not None:
            classes.setdefault(rtype, []).append((kind, name, value))
    out = os.path.join(T, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, fields in classes.items():
            f.write('    public static final class %s {\n' % rtype)
            for kind, name, value in fields:
                f.write('        public static final %s %s = %s;\n' % (kind, name, value))
            f.write('    }\n')
        f.write('}\n')


def main():
    unpacked = os.path.join(T, 'aar', 'unpacked')
    shutil.rmtree(unpacked, ignore_errors=True)
    os.makedirs(os.path.join(T, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(T, 'test-classes'), exist_ok=True)
    app_aars = sorted(os.listdir(os.path.join(T, 'aar', 'main')))
    libraries = []
    for aar in app_aars:
        path = os.path.join(T, 'aar', 'main', aar)
        unpack_classes(path, os.path.join(T, 'classes'))
        folder = os.path.join(unpacked, aar[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(folder, [n for n in z.namelist()
                                  if n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml')])
        os.remove(path)
        manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            patch_res(res)
        else:
            res = None
        libraries.append((package, res, os.path.join(folder, 'R.txt')))
    test_folder = os.path.join(T, 'aar', 'test')
    for aar in sorted(os.listdir(test_folder)):
        if aar not in app_aars:
            unpack_classes(os.path.join(test_folder, aar), os.path.join(T, 'test-classes'))
        os.remove(os.path.join(test_folder, aar))

    generated = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-I', FRAMEWORK, '-S', 'src/main/res']
    for _, res, _ in libraries:
        if res:
            command += ['-S', res]
    command += ['-J', generated, '--output-text-symbols', T, '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(command, check=True)

    final = {}
    for line in open(os.path.join(T, 'R.txt')):
        parts = line.split(None, 3)
        final[(parts[1], parts[2])] = parts[3].strip()
    for package, _, r_txt in libraries:
        if os.path.isfile(r_txt) and package != 'ge.georgiandev.vpn':
            library_r(package, r_txt, final)


main()
