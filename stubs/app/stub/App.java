// Stand-in for the application that the launcher installs, a host program that can't be had here:
// a window that says that it started. Its text comes from the second jar (app-text.jar).
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class App extends Application {
    @Override
    public void start(Stage stage) throws IOException {
        try (InputStream is = App.class.getResourceAsStream("/stub/started.txt")) {
            stage.setScene(new Scene(new Label(new String(is.readAllBytes(), StandardCharsets.UTF_8)), 400, 200));
        }
        stage.setTitle("Приложение");
        stage.show();
    }
}
