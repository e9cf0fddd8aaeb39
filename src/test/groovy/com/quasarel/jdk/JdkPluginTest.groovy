/*
 * End-to-end tests for the com.quasarel.jdk Gradle plugin: each writes a build script into a
 * temporary project, runs the real gradle wrapper task, then checks or executes the generated
 * gradlew. Both wrapper and run work in dir, so reassigning dir starts a fresh project.
 */
package com.quasarel.jdk

import com.sun.net.httpserver.HttpServer
import org.junit.Test

import java.nio.file.Files

class JdkPluginTest {

    static final String MARKER = '# Download jdk from the given url'

    File dir = Files.createTempDirectory('project').toFile()

    // Applies the compiled plugin in a fresh build at dir, runs the wrapper task and returns gradlew's lines
    List<String> wrapper(String url) {
        // The plugin is loaded from target/classes, so it must be compiled first, and gradle must
        // be on the PATH and work offline.
        new File(dir, 'build.gradle').text = """
buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: 'com.quasarel.jdk'
jdk { url = '$url'; archiveName = 'jdk.tar.gz' }
"""
        assert run('gradle', '--offline', '--no-daemon', 'wrapper')[0] == 0
        new File(dir, 'gradlew').readLines()
    }

    List run(String... command) {
        def process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        // Output is read fully before waitFor so a full pipe cannot block the child; the result is
        // [exit code, combined stdout and stderr].
        def output = process.text
        [process.waitFor(), output]
    }

    @Test
    void wrapperInsertsTheJdkBlockOnceAndKeepsGradlewExecutable() {
        def lines = wrapper('http://127.0.0.1/jdk.tar.gz')
        def at = lines.indexOf(MARKER)
        def template = getClass().getResource('/com/quasarel/jdk/action/script.template').readLines()
        // The inserted block must be exactly the marker, the two assignments and the template,
        // ending just before the stock Java-command section.
        assert lines.subList(at, lines.indexOf('# Determine the Java command to use to start the JVM.')) ==
                [MARKER, "JDK_URL='http://127.0.0.1/jdk.tar.gz'", "ARCHIVE_NAME='jdk.tar.gz'"] + template
        assert new File(dir, 'gradlew').canExecute()
        // A second wrapper run must not insert the block again.
        assert wrapper('http://127.0.0.1/jdk.tar.gz').count(MARKER) == 1
    }

    @Test
    void gradlewDownloadsTheJdkOnceAndStopsWhenTheDownloadFails() {
        def fake = Files.createTempDirectory('fake').toFile()
        def java = new File(fake, 'jdk/bin/java')
        java.parentFile.mkdirs()
        java.text = '#!/bin/sh\necho fake-java-ran\n'
        java.setExecutable(true)
        assert ['tar', '-czf', 'jdk.tar.gz', 'jdk'].execute(null, fake).waitFor() == 0
        def archive = new File(fake, 'jdk.tar.gz').bytes
        // Port 0 lets the system pick a free port.
        def server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        server.createContext('/') { exchange ->
            def found = exchange.requestURI.path == '/jdk.tar.gz'
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? archive.length : -1)
            if (found) exchange.responseBody.write(archive)
            exchange.close()
        }
        server.start()
        def base = "http://127.0.0.1:${server.address.port}"

        wrapper("$base/missing.tar.gz")
        def failed = run('./gradlew')
        assert failed[0] != 0 && failed[1].contains("$base/missing.tar.gz")
        assert !new File(dir, '.jdk/jdk.tar.gz').exists()

        dir = Files.createTempDirectory('project').toFile()
        // The server matches only the path, so the query string still gets the archive.
        wrapper("$base/jdk.tar.gz?os=linux&arch=x64")
        assert run('./gradlew')[1].contains('fake-java-ran')
        server.stop(0)
        // With the server stopped, java still runs, so the first download was kept and reused.
        assert run('./gradlew')[1].contains('fake-java-ran')
    }
}
