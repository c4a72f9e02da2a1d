// Stand-in for Flutter's Android embedding (not served by Maven Central): only what BaseMainActivity calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
