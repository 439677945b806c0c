/*
 * Runs the app under Robolectric against local chat and classifieds servers, and drives it the way
 * a user and Android would. A new AppProcess starts both servers, publishes their URLs as system
 * properties and clears the static singletons left by the last run; stop undoes this, and EachTest
 * wraps the pair around every test. The static helpers launch the launcher activity, pass started
 * intents and results between activities, and find rows and texts on screen. They pump the main
 * looper while waiting for answers that arrive on other threads. Peer is a second chat client that
 * speaks the same framed protocol over its own socket.
 */
package co.ralmevan.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Frame;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageRequestBody;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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

    /**
     * Started in the constructor and stopped by stop; tests reach both servers through EachTest's
     * app field.
     */
    public final ClassifiedsServer classifieds;
    public final ChatServer chat;

    public AppProcess() throws Exception {
        // Port 0 leaves the choice of port to the server, and the URLs below read back the port
        // actually used, so no fixed port is assumed.
        classifieds = ClassifiedsServer.start(0);
        // The chat server gets the classifieds server and two ports, one for the web socket and
        // one for HTTP, both read back below.
        chat = ChatServer.start(classifieds, 0, 0);
        // These must be set before the Application is created; that creation is lazy and comes
        // only after this constructor returns.
        System.setProperty("assistant.apiUrl", "http://localhost:" + classifieds.getPort());
        System.setProperty("assistant.chatUrl", "ws://localhost:" + chat.getWsPort() + "/chat");
        System.setProperty("assistant.chatHttpUrl", "http://localhost:" + chat.getHttpPort());
        // Runs last, so that no singleton built before this point survives into the new run.
        forgetProcessState();
    }

    /**
     * What the test classes on the app share: a new process on new servers for each test, and none
     * left over after the class.
     */
    public abstract static class EachTest {
        /**
         * Replaced before each test and stopped after it, so no test sees another test's servers.
         */
        protected AppProcess app;

        @Before
        public void startProcess() throws Exception {
            app = new AppProcess();
        }

        @After
        public void stopProcess() throws Exception {
            app.stop();
        }

        @AfterClass
        public static void endProcess() throws Exception {
            // Clears the singletons of the class's last test, so the next test class starts clean
            // even before its own first AppProcess exists.
            forgetProcessState();
        }
    }

    /** Stops the servers; the process state goes at the next start (Robolectric still ends the app). */
    public void stop() throws Exception {
        // The app's chat socket is closed before the chat server it is connected to goes away.
        ChatConnection.getInstance().disconnect();
        // Calls still on the way would answer into the next run's main thread.
        Dispatcher calls = HttpClientManager.getInstance().getClient().dispatcher();
        // cancelAll only marks the calls as cancelled. The wait below lets running calls finish,
        // and because await idles the main looper, their callbacks drain now instead of in the
        // next test.
        calls.cancelAll();
        await(() -> calls.runningCallsCount() == 0);
        // The servers stop only after the client has no calls left running.
        chat.stop();
        classifieds.stop();
        // Cleared so that nothing created after this run can still reach this run's ports.
        System.clearProperty("assistant.apiUrl");
        System.clearProperty("assistant.chatUrl");
        System.clearProperty("assistant.chatHttpUrl");
    }

    /** Starts the app as the launcher does: its MAIN/LAUNCHER activity from the manifest. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // getApplication creates the Application on first use, so launch must come after the
        // constructor has set the URLs.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launcher intent, as a home screen would; the intent's
        // component names the activity class to build.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible. The
        // idle that follows lets the first layout pass and any due posts run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /**
     * What a process takes with it when it ends: the singletons of the app and its kits (static
     * fields holding their own class), and those of the event bus, local broadcasts and Picasso.
     */
    public static void forgetProcessState() throws Exception {
        // The classes root is found from the URL of co/ralmevan/assistant/Application.class, taken
        // up four levels (assistant, ralmevan, co, then the root). Files.walk needs that URL to be
        // a directory on disk.
        Path classes = Paths.get(AppProcess.class.getClassLoader()
                .getResource("co/ralmevan/assistant/Application.class").toURI()).getParent().getParent().getParent().getParent();
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // Nested and anonymous classes, whose file names contain $, are skipped.
            files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$"))
                    .forEach(f -> {
                        // A relative path such as co/ralmevan/assistant/Foo.class becomes
                        // co.ralmevan.assistant.Foo; the replace expects / as the path separator.
                        String name = classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                        try {
                            // ISO-8859-1 maps each byte to exactly one char, so a binary class
                            // file can be searched for ASCII text without decoding errors.
                            String bytes = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                            // Keeps app and kit classes whose bytes contain their own type
                            // descriptor, such as Lco/ralmevan/assistant/Foo; for Foo, which a
                            // static field of the class's own type puts there. forget then checks
                            // the fields exactly, so a class that mentions itself for another
                            // reason loses nothing.
                            if ((name.startsWith("co.ralmevan.") || name.startsWith("com.ralmevan.")) && bytes.contains("L" + name.replace('.', '/') + ";")) {
                                names.add(name);
                            }
                        } catch (java.io.IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        }
        // These library singletons live outside the walked classes, so they are named by hand.
        names.add("org.greenrobot.eventbus.EventBus");
        names.add("androidx.localbroadcastmanager.content.LocalBroadcastManager");
        names.add("com.squareup.picasso.Picasso");
        for (String name : names) {
            Class<?> type;
            try {
                // initialize is false, so no static initializer runs here; a class that cannot be
                // loaded at all is skipped.
                type = Class.forName(name, false, AppProcess.class.getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            forget(type);
        }
    }

    /** Drops the singleton of the class, so that its next getInstance() makes it afresh. */
    public static void forget(Class<?> type) throws IllegalAccessException {
        // Only static, non-final fields whose declared type is exactly this class are cleared. A
        // final field, or an instance held under an interface or superclass type, stays.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == type) {
                field.setAccessible(true);
                // The receiver is null because the field is static.
                field.set(null, null);
            }
        }
    }

    /** Runs what is due on the main thread, a frame's time on (layout passes wait for a frame). */
    public static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs every task that falls due,
        // including delayed posts within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; server replies arrive on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await("timed out", condition);
    }

    public static void await(String failure, BooleanSupplier condition) throws InterruptedException {
        // Each wait gets ten seconds; once they pass, assertTrue fails the test with the given
        // message.
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so work already posted counts.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue(failure, System.currentTimeMillis() < end);
            // Sleeps on the test thread so server and client threads can deliver, then idles to
            // run what they posted to the main thread.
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
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree adds nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text comes first; an empty field falls back to its hint, so an empty EditText is
            // listed by its hint.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add(hint.toString());
            }
        }
        // Recursion is depth-first over children in index order, which gives the layout order that
        // callers rely on.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        // Expects the latest dialog to have the platform message view, as an AlertDialog does.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // ---- driving the app

    /** Launches the app and signs in as the user (password: the name and "-pass"). */
    public static Activity signedIn(String username) throws Exception {
        // The launched activity is expected to open the sign-in screen on its own, since signIn
        // takes the next activity it starts as the account screen.
        Activity main = launch().get();
        // For example, alice signs in with the password alice-pass.
        signIn(main, username, username + "-pass");
        return main;
    }

    /** Signs in on the screen the app opened for it, and hands its result back as Android does. */
    public static void signIn(Activity main, String username, String password) throws Exception {
        // next fails unless the started intent targets AccountActivity, then builds that activity.
        AccountActivity account = next(main, AccountActivity.class);
        submitSignIn(account, username, password);
        // Waits until the account screen calls finish, pumping the looper so the server's reply
        // can arrive.
        await(account::isFinishing);
        // Passes the account screen's result to main, as the framework would on return.
        back(account, main);
    }

    /**
     * Fills both fields and clicks sign in without waiting; callers await whatever should follow.
     */
    public static void submitSignIn(AccountActivity account, String username, String password) {
        ((EditText) account.findViewById(com.ralmevan.geclassifiedkit.R.id.account_username_edit_text)).setText(username);
        ((EditText) account.findViewById(com.ralmevan.geclassifiedkit.R.id.account_password_edit_text)).setText(password);
        account.findViewById(com.ralmevan.geclassifiedkit.R.id.account_sign_in_button).performClick();
    }

    /** Chooses a tab of the bottom bar and returns its view. */
    public static View showTab(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        // Lets the fragment transaction and the layout run before the tab's view is read.
        idle();
        return tab(main);
    }

    /** The view of the tab on screen. */
    public static View tab(Activity main) {
        // The tab on screen is the primary navigation fragment; without one, this call fails on
        // null.
        return ((FragmentActivity) main).getSupportFragmentManager().getPrimaryNavigationFragment().getView();
    }

    /**
     * The intent of the activity started last, once one is. Robolectric logs every start in two
     * lists, as started and as started for result (a fragment's startActivity goes through
     * startActivityForResult too): both records go, so neither is taken later for a newer start.
     */
    public static Intent started(Activity from) throws InterruptedException {
        ShadowActivity shadow = shadowOf(from);
        // Waits on the for-result list, since every start is logged there.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        // Identity check: the plain started list is popped only when its head is this same intent,
        // so a start logged only for result leaves that list alone.
        if (shadow.peekNextStartedActivity() == intent) {
            shadow.getNextStartedActivity();
        }
        return intent;
    }

    /** Starts the activity the given one asked for, as Android does. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        return open(started(from), type);
    }

    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails the test when the intent names a different activity from the one the caller
        // expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity with the intent and runs it through setup, as a real start would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result back to the one that started it. */
    public static void back(Activity child, Activity parent) {
        // The child must have called finish; otherwise there is no result to pass back.
        assertTrue(child.isFinishing());
        // The child's own intent serves as the request, with its result code and data, so the
        // parent's onActivityResult sees the request it made.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The row of the list that shows the text, scrolled into view, once the list shows it. */
    public static View row(RecyclerView list, String text) throws InterruptedException {
        // A one-element array, because a lambda can only assign into effectively final locals.
        View[] row = {null};
        // Repeats the full scan on each pass until a row matches or ten seconds pass; the failure
        // message names the missing text.
        await("no row shows " + text, () -> (row[0] = rowShowing(list, text)) != null);
        return row[0];
    }

    /** Whether the list shows the text in a row now. */
    public static boolean hasRow(RecyclerView list, String text) {
        return rowShowing(list, text) != null;
    }

    private static View rowShowing(RecyclerView list, String text) {
        // The adapter is read again on each step, so a null or emptied adapter ends the scan with
        // null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then idling lays each position out, since an off-screen position has
            // no view holder.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Matches a whole visible text, not a substring. The first matching position wins and
            // the list stays scrolled there; with no match, it is left at the last position.
            if (holder != null && visibleTexts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // Expects the position to exist and to be laid out after one idle; otherwise the holder is
        // null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at the position and returns what it started. */
    public static Intent tapRow(RecyclerView list, int position) throws InterruptedException {
        // Clicks the row's item view itself, not any child of it.
        row(list, position).performClick();
        idle();
        // The list's context is taken as the activity that makes the start; started waits for the
        // intent.
        return started((Activity) list.getContext());
    }

    /** Taps the view showing this text inside the row. */
    public static void click(View row, String text) {
        View view = find(row, text);
        assertTrue("no " + text, view != null);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // An exact match through contentEquals. Unlike visibleTexts, hidden views count here and
        // hints are ignored.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search; the first match in child order is returned.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Another chat user, on a socket of its own speaking the chat protocol and keeping what it receives. */
    public static class Peer extends WebSocketListener {
        /**
         * Filled by onMessage on OkHttp's socket thread and emptied by next on the test thread;
         * the blocking queue passes frames between the two threads.
         */
        private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        public Peer(String username) throws InterruptedException {
            // The URL comes from the property set by the AppProcess constructor, so a Peer can
            // only be created while an AppProcess is running.
            socket = new OkHttpClient().newWebSocket(
                    new Request.Builder().url(System.getProperty("assistant.chatUrl")).build(), this);
            // Logs in with the account name alone and blocks until the login response, so a newly
            // built Peer is already logged in with the server.
            send(Command.LOGIN_REQUEST, LoginRequestBody.newBuilder().setAccount(username).build());
            next(Command.LOGIN_RESPONSE);
        }

        /** Sends a text and waits for the server's answer. */
        public void sendText(int to, String text) throws InterruptedException {
            send(to, ChatMessageType.ChatMessageTypeText, text);
            // Waits for the send response; next drops any frames of other commands that arrive
            // meanwhile.
            next(Command.SEND_MESSAGE_RESPONSE);
        }

        public void send(int to, ChatMessageType type, String content) {
            // to is the opponent's id, and the message type is sent as its numeric value.
            send(Command.SEND_MESSAGE_REQUEST, SendMessageRequestBody.newBuilder()
                    .setOpponentId(to).setType(type.getValue()).setContent(content).build());
        }

        private void send(Command command, MessageLite body) {
            // Each message is one binary frame: the command plus its body serialized to bytes.
            socket.send(ByteString.of(Frame.newBuilder().setCommand(command).setBody(body.toByteString()).build().toByteArray()));
        }

        /** Waits for the command's next frame, running the app's main thread meanwhile. */
        public com.google.protobuf.ByteString next(Command command) throws InterruptedException {
            // Tries for up to ten seconds; each turn runs the app's main looper, then waits up to
            // 10 ms for a frame.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                idle();
                Frame frame = frames.poll(10, TimeUnit.MILLISECONDS);
                // A frame of another command is removed from the queue and discarded, so a later
                // next for that command will not see it.
                if (frame != null && frame.getCommand() == command) {
                    return frame.getBody();
                }
            }
            throw new AssertionError("no " + command);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            try {
                // Runs on the socket's thread and only parses and queues the frame.
                frames.add(Frame.parseFrom(bytes.toByteArray()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public void close() {
            // 1000 is the WebSocket code for a normal closure.
            socket.close(1000, null);
        }
    }
}
