// Puts the classes of AAR and jar libraries on an ordinary class path, and hands their resources to aapt.
// Maven puts no AAR on a class path and AndroidX pins exact version ranges that its resolver refuses, so
// this collects the libraries named in the property aar.roots with Maven's own resolver, without
// conflict resolution, keeps the newest version of each (or the one pinned in aar.pins), unpacks the
// classes into this module's classes folder, and copies each AAR's res/ (rewritten so that Debian's aapt1
// links it against framework-res API 29) with its manifest package into target/aar-res.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def props = project.properties
def system = session.container.lookup(RepositorySystem)
def rss = new DefaultRepositorySystemSession(session.repositorySession)
rss.setDependencyGraphTransformer(null)
def repos = project.remoteProjectRepositories

def words = { String s -> (s ?: '').split(/[\s,]+/).findAll { it } }
def roots = words(props['aar.roots'])
def pins = words(props['aar.pins']).collectEntries { def p = it.split(':'); [(p[0] + ':' + p[1]): p[2]] }
def skipped = words(props['aar.skip']) as Set
def alreadyFile = props['aar.already'] ? new File(props['aar.already']) : null
def already = (alreadyFile?.exists() ? alreadyFile.readLines() : []).collect { it.split(':')[0..1].join(':') } as Set

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def resOut = new File(target, 'aar-res')
def stamp = new File(target, 'collected.txt')
if (stamp.exists() && stamp.lastModified() > [new File(project.basedir, 'pom.xml'), new File(props['aar.script'])]*.lastModified().max()) {
    log.info('libraries already collected')
    return
}
classes.deleteDir()
classes.mkdirs()
resOut.deleteDir()
resOut.mkdirs()

// 1. Collect the whole graph and keep the newest version of each artifact.
def request = new CollectRequest()
roots.each { request.addDependency(new Dependency(new DefaultArtifact(it), 'compile')) }
request.setRepositories(repos)
def rootNode = system.collectDependencies(rss, request).root
def chosen = [:]
def visit
visit = { node, Set seen ->
    node.children.each { child ->
        def dep = child.dependency
        if (dep == null || dep.optional || !(dep.scope in ['compile', 'runtime', ''])) return
        def a = child.artifact
        def ga = a.groupId + ':' + a.artifactId
        if (a.groupId == 'org.jetbrains.kotlin' || ga in skipped || ga in already) return
        def key = ga + ':' + a.version
        def old = chosen[ga]
        if (old == null || new ComparableVersion(a.version) > new ComparableVersion(old.version)) chosen[ga] = a
        if (seen.add(key)) visit(child, seen)
    }
}
visit(rootNode, new HashSet())
pins.each { ga, v -> if (chosen[ga]) chosen[ga] = chosen[ga].setVersion(v) }

// 2. Resolve each as an AAR, else as a jar.
def resolve = { a ->
    for (ext in (a.extension == 'aar' ? ['aar', 'jar'] : ['jar', 'aar'])) {
        try {
            def art = new DefaultArtifact(a.groupId, a.artifactId, a.classifier, ext, a.version)
            return system.resolveArtifact(rss, new ArtifactRequest(art, repos, null)).artifact
        } catch (Exception ignored) {
        }
    }
    null
}

def keepEntry = { String name ->
    !(name.startsWith('META-INF/') && (name.endsWith('.SF') || name.endsWith('.RSA') || name.endsWith('.DSA')
            || name == 'META-INF/MANIFEST.MF' || name.startsWith('META-INF/versions/')))
            && !name.endsWith('module-info.class')
}
def unpackJar = { InputStream input ->
    def zip = new ZipInputStream(input)
    def e
    while ((e = zip.nextEntry) != null) {
        if (e.directory || !keepEntry(e.name)) continue
        def out = new File(classes, e.name)
        out.parentFile.mkdirs()
        def bytes = zip.readAllBytes()
        if (e.name.startsWith('META-INF/services/') && out.exists()) {
            out.append('\n'.bytes)
            out.append(bytes)
        } else {
            out.bytes = bytes
        }
    }
}

def collected = []
def packages = []
int n = 0
chosen.values().sort { it.groupId + ':' + it.artifactId }.each { a ->
    def r = resolve(a)
    if (r == null) { log.warn("not resolved: $a"); return }
    collected << "${a.groupId}:${a.artifactId}:${a.version}"
    if (r.extension == 'jar') {
        r.file.withInputStream { unpackJar(it) }
        return
    }
    def zf = new ZipFile(r.file)
    zf.entries().each { e ->
        if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
            zf.getInputStream(e).withStream { unpackJar(it) }
        }
    }
    def manifest = zf.getEntry('AndroidManifest.xml')
    def pkg = manifest ? (zf.getInputStream(manifest).text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    def resEntries = zf.entries().findAll { !it.directory && it.name.startsWith('res/') }
    if (pkg) packages << pkg
    if (resEntries) {
        def dir = new File(resOut, String.format('%03d_%s', n++, a.artifactId))
        resEntries.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            zf.getInputStream(e).withStream { s -> out.withOutputStream { it << s } }
        }
        new File(dir, 'package.txt').text = pkg ?: ''
    }
    zf.close()
}
new File(target, 'collected.txt').text = collected.join('\n') + '\n'
new File(target, 'packages.txt').text = packages.unique().join('\n') + '\n'

// 3. Rewrite the resources so that aapt1 links them against framework-res API 29.
def frameworkRes = props['framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def known = [] as Set
if (new File(frameworkRes).exists()) {
    def dump = ['aapt', 'dump', 'resources', frameworkRes].execute()
    dump.inputStream.eachLine { line ->
        def m = line =~ /spec resource 0x[0-9a-f]+ android:attr\/(\w+)/
        if (m.find()) known << m.group(1)
    }
    dump.waitFor()
}
def unknown = { String attr -> !known.isEmpty() && !(attr in known) }
def renamed = [] as Set
resOut.eachDir { lib ->
    def res = new File(lib, 'res')
    if (!res.exists()) return
    // Macros, gathered across the library's values folders.
    def macros = [:]
    res.eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
    res.eachDir { d ->
        def v = (d.name =~ /-v(\d+)/)
        if (v.find() && (v.group(1) as int) > 29) { d.deleteDir(); return }
        def isValues = d.name.startsWith('values')
        d.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.text
            def orig = text
            // Longer names first, so a macro whose name starts with another's is not cut short.
            macros.sort { -it.key.length() }.each { name, value -> text = text.replace('@macro/' + name, value) }
            text = text.replaceAll(/(?s)<macro name="[^"]+">[^<]*<\/macro>/, '')
            if (isValues) {
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<dimen name="([^"]+)">\s*(-?[0-9.]+%)\s*<\/dimen>/,
                        '<item type="dimen" format="fraction" name="$1">$2</item>')
                text = text.replaceAll(/<attr\s[^>]*>/) { String tag ->
                    tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag
                }
                // Styleable entries and style items naming android attributes that API 29 lacks.
                text = text.replaceAll(/<attr name="android:(\w+)"(\s*\/?>)/) { all, attr, end ->
                    if (!unknown(attr)) return all
                    renamed << attr
                    "<attr name=\"android_${attr}\"${end}"
                }
                text = text.replaceAll(/(?s)<item name="android:(\w+)">.*?<\/item>/) { all, attr ->
                    unknown(attr) ? '' : all
                }
                text = text.replaceAll(/<item name="android:(\w+)"\s*\/>/) { all, attr -> unknown(attr) ? '' : all }
            } else {
                text = text.replace('"@id/', '"@+id/')
                text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, attr -> unknown(attr) ? '' : all }
                text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, attr -> unknown(attr) ? '' : all }
            }
            if (text != orig) f.text = text
        }
    }
}
// The renamed attributes, defined once.
def attrs = new File(resOut, 'android_attrs/res/values/attrs.xml')
attrs.parentFile.mkdirs()
attrs.text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        renamed.sort().collect { "    <attr name=\"android_${it}\" />" }.join('\n') + '\n</resources>\n'
log.info("collected ${collected.size()} artifacts, ${resOut.listFiles().size()} res folders")
