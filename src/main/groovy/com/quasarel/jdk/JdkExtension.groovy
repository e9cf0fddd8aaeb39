/*
 * Holds the download url and archive name that the wrapper patch writes into gradlew.
 */
package com.quasarel.jdk

class JdkExtension {
    // Download location of the desired jdk
    String url

    // Name of the downloaded archive
    String archiveName
}
