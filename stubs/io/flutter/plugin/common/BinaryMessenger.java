// Stand-in for Flutter's embedding: the engine's messenger. Channels hand it their handler (or
// null) under the channel's name, so whoever plays the engine can reach it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
