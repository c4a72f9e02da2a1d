// Stand-in for Flutter's Android embedding (not served by Maven Central): only what BaseMainActivity calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
