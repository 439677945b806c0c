package co.ralmevan.assistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Frame;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageRequestBody;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import stubs.server.ChatServer;
import stubs.server.ClassifiedsServer;

/**
 * The app as a process of its own against the stand-in servers, for the tests and the start. The
 * app's settings point it at the servers; Robolectric creates the Application from the manifest
 * when it is first asked for (so use @LazyApplication(ON)), after the previous run's process-wide
 * state has been dropped, as a new process starts without it.
 */
public class AppProcess {

    public final ClassifiedsServer classifieds;
    public final ChatServer chat;

    public AppProcess() throws Exception {
        classifieds = ClassifiedsServer.start(0);
        chat = ChatServer.start(classifieds, 0, 0);
        System.setProperty("assistant.apiUrl", "http://localhost:" + classifieds.getPort());
        System.setProperty("assistant.chatUrl", "ws://localhost:" + chat.getWsPort() + "/chat");
        System.setProperty("assistant.chatHttpUrl", "http://localhost:" + chat.getHttpPort());
        forgetProcessState();
    }

    /** Stops the servers; the process state goes at the next start (Robolectric still ends the app). */
    public void stop() throws Exception {
        ChatConnection.getInstance().disconnect();
        // Calls still on the way would answer into the next run's main thread.
        Dispatcher calls = HttpClientManager.getInstance().getClient().dispatcher();
        calls.cancelAll();
        await(() -> calls.runningCallsCount() == 0);
        chat.stop();
        classifieds.stop();
        System.clearProperty("assistant.apiUrl");
        System.clearProperty("assistant.chatUrl");
        System.clearProperty("assistant.chatHttpUrl");
    }

    /** Starts the app as the launcher does: its MAIN/LAUNCHER activity from the manifest. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /**
     * What a process takes with it when it ends: the singletons of the app and its kits (static
     * fields holding their own class), and those of the event bus, local broadcasts and Picasso.
     */
    public static void forgetProcessState() throws Exception {
        Path classes = Paths.get(AppProcess.class.getClassLoader()
                .getResource("co/ralmevan/assistant/Application.class").toURI()).getParent().getParent().getParent().getParent();
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$"))
                    .forEach(f -> {
                        String name = classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                        try {
                            String bytes = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                            if ((name.startsWith("co.ralmevan.") || name.startsWith("com.ralmevan.")) && bytes.contains("L" + name.replace('.', '/') + ";")) {
                                names.add(name);
                            }
                        } catch (java.io.IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        }
        names.add("org.greenrobot.eventbus.EventBus");
        names.add("androidx.localbroadcastmanager.content.LocalBroadcastManager");
        names.add("com.squareup.picasso.Picasso");
        for (String name : names) {
            Class<?> type;
            try {
                type = Class.forName(name, false, AppProcess.class.getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs what is due on the main thread, a frame's time on (layout passes wait for a frame). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; server replies arrive on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** The texts of the views on screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add(hint.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Another chat user, on a socket of its own speaking the chat protocol. */
    public class Peer extends WebSocketListener {
        private final WebSocket socket;

        public Peer(String username) {
            socket = new OkHttpClient().newWebSocket(
                    new Request.Builder().url(System.getProperty("assistant.chatUrl")).build(), this);
            send(Command.LOGIN_REQUEST, LoginRequestBody.newBuilder().setAccount(username).build());
        }

        public void sendText(int to, String text) {
            send(Command.SEND_MESSAGE_REQUEST, SendMessageRequestBody.newBuilder().setOpponentId(to).setContent(text).build());
        }

        private void send(Command command, MessageLite body) {
            socket.send(ByteString.of(Frame.newBuilder().setCommand(command).setBody(body.toByteString()).build().toByteArray()));
        }

        public void close() {
            socket.close(1000, null);
        }
    }
}
