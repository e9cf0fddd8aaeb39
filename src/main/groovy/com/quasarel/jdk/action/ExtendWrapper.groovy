/*
 * Rewrites the root project's gradlew after the wrapper task: each line is copied into a temp file
 * in the build directory, with the jdk download block inserted before the Java command section,
 * and the temp file then replaces the original. The block's first line is a marker, so a second
 * run finds it and leaves the file unchanged.
 */
package com.quasarel.jdk.action

import com.quasarel.jdk.JdkExtension

import org.gradle.api.Action
import org.gradle.api.Task

class ExtendWrapper implements Action<Task> {

    // Look for this line in the new and patched gradlew
    private static String LINE_BEFORE = "# Download jdk from the given url"
    // Insert before this line with patched gradlew
    private static String LINE_AFTER = "# Determine the Java command to use to start the JVM."

    JdkExtension jdk

    @Override
    void execute(Task task) {
        // Create a temp gradlew file within the build directory
        def temp = new File("${task.project.buildDir}/gradlew")
        temp.parentFile.mkdirs()
        temp.withWriter { writer ->
            // Load the gradlew file created by the wrapper task
            task.project.rootProject.file("gradlew").withReader { reader ->
                // Read all lines once so both passes see the whole file
                def lines = reader.readLines()
                // The whole file is scanned before writing because the marker comes before
                // LINE_AFTER; with neither line present, the file is copied unchanged.
                def patched = lines.find { it == LINE_BEFORE } != null
                lines.each {
                    if (it == LINE_AFTER && !patched) {
                        // Add the custom jdk install
                        insertScript(writer)
                    }
                    writer.writeLine(it)
                }
            }
        }
        // When finished replace original gradlew file
        def gradlew = task.project.rootProject.file("gradlew")
        gradlew.delete()
        // The copy keeps the temp file's name, gradlew, so it lands in the original's place.
        task.project.copy {
            from temp
            into gradlew.parentFile
            fileMode 0755
        }
        temp.delete()
    }

    def insertScript(BufferedWriter writer) {
        writer.writeLine(LINE_BEFORE)
        writer.writeLine("JDK_URL='${jdk.url}'")
        writer.writeLine("ARCHIVE_NAME='${jdk.archiveName}'")
        return this.getClass().getResource("script.template").eachLine {
            writer.writeLine(it)
        }
    }
}
