/*
 * Starts the updater window, then hands control to the downloaded application. start prepares
 * properties and settings, records whether the library path exists, loads View.fxml, and builds a
 * SuperLauncher around the view's controller. The controller is given this launcher and then
 * starts the update request once the window is visible. launchAppFromManifest creates the
 * manifest's launch class through the SuperLauncher class loader, so that loader must already be
 * built.
 */
package renmenia;

import commons.SettingsHelper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Launcher extends Application {
    private final static Logger log = Logger.getLogger("Launcher");
    private Stage stage;
    private SuperLauncher superLauncher;
    private boolean corruptedLibs;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws IOException {
        Utils.makeProperties();
        SettingsHelper.init();
        // Computed once per start; the controller can read it through isCorruptedLibs.
        corruptedLibs = !Utils.existsLibPath();
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/View.fxml"));
        stage.setScene(new Scene(fxmlLoader.load()));
        ViewController controller = fxmlLoader.getController();
        // Created before initData(this) so the controller can already reach it through
        // getSuperLauncher.
        superLauncher = new SuperLauncher(controller);
        controller.initData(this);
        controller.initProxySettings();
        stage.setTitle("Обновление");
        stage.show();
        controller.initUpdateRequest();
    }

    public boolean isCorruptedLibs() {
        return corruptedLibs;
    }

    public SuperLauncher getSuperLauncher() {
        return superLauncher;
    }

    /*запуск приложения из манифеста вместо окна лаунчера*/
    public void launchAppFromManifest() throws Exception {
        // Needs a public no-arg constructor, and the class must extend Application or the cast
        // throws.
        Application application = (Application) superLauncher.loadLaunchClass().getDeclaredConstructor().newInstance();
        application.init();
        // init runs on the calling thread and start runs on the FX thread. The updater stage
        // closes only after start returns normally; on failure the error is logged and the updater
        // stays open.
        Platform.runLater(() -> {
            try {
                application.start(new Stage());
                stage.close();
            } catch (Exception e) {
                log.log(Level.SEVERE, "Не удалось запустить приложение", e);
            }
        });
    }
}
