// Stand-in for Flutter's channel classes: a messenger that keeps each channel's handler and hands
// it the Dart side's calls, with no codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(call, result)
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); this stub lacks it.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
