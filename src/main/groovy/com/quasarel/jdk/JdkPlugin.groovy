/*
 * Registers the jdk extension and attaches a patching action to the existing wrapper task, so
 * gradlew is rewritten each time that task finishes.
 */
package com.quasarel.jdk

import com.quasarel.jdk.action.ExtendWrapper

import org.gradle.api.Plugin
import org.gradle.api.Project

class JdkPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        // Create a new task action which will
        // get executed after the wrapper task
        def action = new ExtendWrapper()
        // Add a custom extension to set some config params
        action.jdk = project.extensions.create("jdk", JdkExtension)
        // The action keeps a reference to the extension and reads it only when it runs, so values
        // set later in the build script still apply.
        project.tasks
                .getByName("wrapper")
                .doLast(action)

    }

}
