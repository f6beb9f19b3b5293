/*
 * Runs the launcher end to end against a local HTTP server that serves stubs/server on the port
 * the embedded manifest names. setUp builds the stub jars, isolates user.home and starts the FX
 * toolkit once. Each test then launches a fresh Launcher on the FX thread and polls the window
 * state. fx moves every UI access onto the FX thread and waits for it, and waitFor polls through
 * it. After each test, tearDown stops the servers, hides all windows, disables the proxy and
 * deletes lib, so tests don't see each other's state.
 */
package renmenia;

import com.sun.net.httpserver.HttpServer;
import commons.SettingsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static commons.Setting.ENABLE_PROXY;
import static commons.Setting.PROXY_HOST;
import static commons.Setting.PROXY_PASSWORD;
import static commons.Setting.PROXY_PORT;
import static commons.Setting.PROXY_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
    /**
     * Both the HTTP root and the source of the jars copied into lib in
     * skipStartsApplicationFromLib.
     */
    private static final Path SERVED = Paths.get("stubs/server");
    /* the port of the server that the embedded manifest names */
    private static final int UPDATE_PORT = 8000;
    private static Path lib;
    /**
     * Per test instance, filled by serve and stopped in tearDown so port 8000 is free for the next
     * test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Set before settings initialise so the tests never touch the real home directory's
        // settings.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        ProcessBuilder build = new ProcessBuilder("bash", "stubs/build.sh").inheritIO();
        // The build script gets the test class path through CP, and a nonzero exit fails the whole
        // class.
        build.environment().put("CP", System.getProperty("java.class.path"));
        assertEquals(0, build.start().waitFor());
        Utils.makeProperties();
        SettingsHelper.init();
        lib = Paths.get(SettingsHelper.getAppHomeDir(), "lib");
        // Starts the toolkit without Application.launch; without implicit exit off, hiding every
        // window in tearDown would end the FX platform for later tests.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void tearDown() throws Exception {
        servers.forEach(server -> server.stop(0));
        fx(() -> {
            // Copied first because hiding a window removes it from the live list being iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        // Resets the proxy so later tests connect directly.
        SettingsHelper.saveBooleanSetting(ENABLE_PROXY, false);
        if (Files.exists(lib)) {
            try (Stream<Path> files = Files.walk(lib)) {
                // Reverse order deletes files before their directories, so lib itself is removed
                // last.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    void windowShowsProgressWithRepairTextWhenLibIsEmpty() throws Exception {
        // lib is absent here, so the repair text shows; after an empty app.jar is created, a
        // second launch shows the ordinary update text.
        assertEquals("Восстановление системных файлов", fx(LauncherTest::updaterText));
        Files.createDirectories(lib);
        Files.createFile(lib.resolve("app.jar"));
        assertEquals("Подождите, идёт обновление", fx(LauncherTest::updaterText));
    }

    @Test
    void updateDownloadsFilesShowsReleaseNotesAndStartsApplication() throws Exception {
        serve(UPDATE_PORT, null);
        Stage stage = fx(LauncherTest::launch);
        waitFor(LauncherTest::appStarted);
        assertTrue(Files.exists(lib.resolve("app.jar")) && Files.exists(lib.resolve("app-text.jar")));
        // The last copy posts (n)/n, so the bar ends at exactly 1.0.
        assertEquals(1.0, fx(() -> ((ProgressBar) stage.getScene().lookup(".progress-bar")).getProgress()));
        // release-notes.png is 448 pixels wide
        assertEquals(448.0, fx(() -> ((ImageView) stage.getScene().lookup("#ivReleaseNotes")).getImage().getWidth()));
        // The updater stage is closed once the application has started.
        assertFalse(fx(stage::isShowing));
    }

    @Test
    void failedSyncOffersOnlyRetryWhenLibIsEmptyAndRetrySucceeds() throws Exception {
        // No server is running yet, so the sync fails.
        Stage stage = fx(LauncherTest::launch);
        // With lib empty, retry is the only button offered.
        waitFor(() -> buttons(stage).equals(List.of("Повторить попытку")));
        assertEquals("Ошибка подключения", fx(() -> ((Label) stage.getScene().lookup(".white-label")).getText()));
        serve(UPDATE_PORT, null);
        press(stage, "Повторить попытку");
        waitFor(LauncherTest::appStarted);
    }

    @Test
    void skipStartsApplicationFromLib() throws Exception {
        Files.createDirectories(lib);
        // Seeding lib with working jars is what makes the skip button appear alongside retry.
        for (String file : new String[]{"app.jar", "app-text.jar"}) {
            Files.copy(SERVED.resolve(file), lib.resolve(file));
        }
        Stage stage = fx(LauncherTest::launch);
        waitFor(() -> buttons(stage).equals(List.of("Пропустить", "Повторить попытку")));
        press(stage, "Пропустить");
        waitFor(LauncherTest::appStarted);
    }

    @Test
    void proxyWindowShowsAndSavesSettings() throws Exception {
        SettingsHelper.saveSetting(PROXY_HOST, "proxy.local");
        Stage stage = fx(LauncherTest::launch);
        Stage proxyStage = fx(() -> {
            ((HBox) stage.getScene().lookup("#hbProxySettings")).getOnMouseClicked().handle(null);
            return (Stage) Window.getWindows().stream()
                    .filter(window -> "Настройки прокси".equals(((Stage) window).getTitle())).findFirst().orElseThrow();
        });
        fx(() -> {
            Scene scene = proxyStage.getScene();
            CheckBox useProxy = (CheckBox) scene.lookup("#cbUseProxy");
            TextField host = (TextField) scene.lookup("#tfProxyHost");
            TextField port = (TextField) scene.lookup("#tfProxyPort");
            assertEquals("proxy.local", host.getText());
            // The proxy is disabled after tearDown, so the host field starts out disabled.
            assertTrue(host.isDisabled());
            useProxy.setSelected(true);
            assertFalse(port.isDisabled());
            // Toggling the checkbox writes the file at once, without waiting for the window to
            // close.
            assertEquals("true", saved().getProperty(ENABLE_PROXY.property));
            useProxy.setSelected(false);
            assertTrue(port.isDisabled());
            assertEquals("false", saved().getProperty(ENABLE_PROXY.property));
            useProxy.setSelected(true);
            host.setText("localhost");
            // The port field rewrites this mixed input, and the assert fixes the expected result
            // at 8080.
            port.setText("8a0801234");
            assertEquals("8080", port.getText());
            ((TextField) scene.lookup("#tfProxyUser")).setText("user");
            ((TextField) scene.lookup("#pfProxyPassword")).setText("secret");
            proxyStage.fireEvent(new WindowEvent(proxyStage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        Properties saved = saved();
        assertEquals(List.of("true", "localhost", "8080", "user", "secret"), Stream.of(ENABLE_PROXY, PROXY_HOST, PROXY_PORT, PROXY_USER, PROXY_PASSWORD)
                .map(setting -> saved.getProperty(setting.property)).collect(Collectors.toList()));
        assertFalse(fx(proxyStage::isShowing));
        fx(() -> {
            ((TextField) proxyStage.getScene().lookup("#tfProxyPort")).setText("");
            proxyStage.fireEvent(new WindowEvent(proxyStage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertEquals(PROXY_PORT.def, saved().getProperty(PROXY_PORT.property));
    }

    @Test
    void updateGoesThroughProxyWithSavedCredentials() throws Exception {
        // Port 0 lets the system choose a free port. With credentials, this server answers 407
        // until the Proxy-Authorization header matches.
        HttpServer proxy = serve(0, "user:secret");
        SettingsHelper.saveBooleanSetting(ENABLE_PROXY, true);
        SettingsHelper.saveSetting(PROXY_HOST, "localhost");
        // The port is read back from the bound address, because it is not known in advance.
        SettingsHelper.saveSetting(PROXY_PORT, String.valueOf(proxy.getAddress().getPort()));
        SettingsHelper.saveSetting(PROXY_USER, "user");
        SettingsHelper.saveSetting(PROXY_PASSWORD, "secret");
        fx(LauncherTest::launch);
        waitFor(LauncherTest::appStarted);
    }

    private static Stage launch() throws IOException {
        Stage stage = new Stage();
        new Launcher().start(stage);
        return stage;
    }

    /* read in the same FX turn as the start, before a failed sync replaces the progress */
    private static String updaterText() throws IOException {
        Parent wrapper = (Parent) launch().getScene().lookup(".bottomWrapper");
        // The first child must be the label and the second the progress bar; the checks rely on
        // this order.
        assertInstanceOf(ProgressBar.class, wrapper.getChildrenUnmodifiable().get(1));
        return ((Label) wrapper.getChildrenUnmodifiable().get(0)).getText();
    }

    private static boolean appStarted() {
        // The started application's window has a bare Label as its root, with this text.
        return Window.getWindows().stream()
                .anyMatch(window -> window.getScene().getRoot() instanceof Label label && label.getText().equals("Приложение запущено"));
    }

    private static List<String> buttons(Stage stage) {
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .map(node -> ((Button) node).getText()).collect(Collectors.toList());
    }

    private static void press(Stage stage, String text) throws Exception {
        fx(() -> {
            stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(node -> ((Button) node).getText().equals(text)).forEach(node -> ((Button) node).fire());
            return null;
        });
    }

    private static Properties saved() throws IOException {
        Properties properties = new Properties();
        // Reads the settings file from disk, so the checks see what was persisted rather than
        // in-memory values.
        try (InputStream is = Files.newInputStream(Paths.get(SettingsHelper.getAppHomeDir(), "settings.properties"))) {
            properties.load(is);
        }
        return properties;
    }

    /* serves stubs/server; with credentials it plays a proxy that asks for them */
    private HttpServer serve(int port, String credentials) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // For "user:secret" the expected header is "Basic " plus the Base64 of those bytes.
            // The text "null" for a missing credential is built but never compared.
            String expected = "Basic " + Base64.getEncoder().encodeToString(String.valueOf(credentials).getBytes(StandardCharsets.UTF_8));
            if (credentials != null && !expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(407, -1);
            } else {
                // A proxied request carries an absolute URI, but its path is still "/app.jar". So
                // the proxy serves stubs/server itself and no server on port 8000 is needed.
                Path file = SERVED.resolve(exchange.getRequestURI().getPath().substring(1));
                // The Content-Length header is taken from the file size before the body is
                // streamed.
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream os = exchange.getResponseBody()) {
                    Files.copy(file, os);
                }
            }
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server;
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Exceptions thrown by call come back wrapped in ExecutionException; after 10 seconds, a
        // TimeoutException is thrown instead.
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 polls 100 ms apart, about 10 seconds; the final assert evaluates the
        // condition once more.
        for (int i = 0; i < 100 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condition));
    }
}
