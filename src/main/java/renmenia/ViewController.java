/*
 * JavaFX controller for the launcher window, which shows update progress, a connection-error view
 * with retry and skip buttons, and a separate proxy settings window. The update path runs
 * initUpdateRequest, then restartDownload, then initUpdater; a background thread then syncs files,
 * builds the environment and launches the app, or hands control back to errorDownloading on the FX
 * thread. initData must supply the Launcher before any update method runs. The proxy window loads
 * Proxy.fxml with this same object as controller, which injects the proxy fields; they are filled
 * from stored settings and written back when the window closes.
 */
package renmenia;

import commons.SettingsHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import static commons.Setting.ENABLE_PROXY;
import static commons.Setting.PROXY_HOST;
import static commons.Setting.PROXY_PASSWORD;
import static commons.Setting.PROXY_PORT;
import static commons.Setting.PROXY_USER;

public class ViewController {
    private final static Logger log = Logger.getLogger("Launcher");
    /**
     * One window is reused for every proxy dialog; each click gives it a fresh scene rather than
     * creating a new stage.
     */
    final Stage proxyStage = new Stage();
    @FXML
    private VBox root;
    @FXML
    private StackPane spContainer;
    @FXML
    private ImageView ivReleaseNotes;
    @FXML
    private StackPane spBottomContainer;
    @FXML
    private ProgressIndicator indicator;
    /**
     * Created only in initUpdater, so updateProgress depends on that call having happened first.
     */
    private ProgressBar progressBar;
    private DialogContainer dialogContainer;
    private Launcher launcher;
    @FXML
    private TextField tfProxyHost;
    @FXML
    private TextField tfProxyPort;
    @FXML
    private TextField tfProxyUser;
    @FXML
    private PasswordField pfProxyPassword;
    @FXML
    private CheckBox cbUseProxy;
    @FXML
    private HBox hbProxySettings;



    /**
     * Every update method dereferences launcher, so this must be called before them.
     */
    public void initData(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * Needs Proxy.fxml to have been loaded, since that load is what injects these fields. While
     * the proxy is disabled, the four fields are greyed out but still show the stored values.
     */
    private void fillProxySettings(){
        boolean enableProxy = SettingsHelper.getBooleanSetting(ENABLE_PROXY);
        cbUseProxy.setSelected(enableProxy);
        tfProxyHost.setDisable(!enableProxy);
        tfProxyPort.setDisable(!enableProxy);
        tfProxyUser.setDisable(!enableProxy);
        pfProxyPassword.setDisable(!enableProxy);
        tfProxyHost.setText(SettingsHelper.getSetting(PROXY_HOST));
        tfProxyPort.setText(SettingsHelper.getSetting(PROXY_PORT));
        tfProxyUser.setText(SettingsHelper.getSetting(PROXY_USER));
        pfProxyPassword.setText(SettingsHelper.getSetting(PROXY_PASSWORD));
    }

    /**
     * When the box is ticked, the flag and all four values are stored. When it is cleared, only
     * the flag is stored as false, so earlier host, port, user and password values stay in the
     * settings. Any failure is logged at SEVERE as a stack-trace array, and nothing is shown to
     * the user.
     */
    public void saveProxySettings(){
        try{
            if (cbUseProxy.isSelected()) {
                SettingsHelper.saveBooleanSetting(ENABLE_PROXY, cbUseProxy.isSelected());
                SettingsHelper.saveSetting(PROXY_HOST, tfProxyHost.getText());
                // An empty port is saved as null, that is as the setting's default.
                SettingsHelper.saveSetting(PROXY_PORT, Utils.isNotEmpty(tfProxyPort.getText()) ? tfProxyPort.getText() : null);
                SettingsHelper.saveSetting(PROXY_USER, tfProxyUser.getText());
                SettingsHelper.saveSetting(PROXY_PASSWORD, pfProxyPassword.getText());
            } else {
                SettingsHelper.saveBooleanSetting(ENABLE_PROXY, cbUseProxy.isSelected());
            }
        }catch (Exception e){
            log.log(Level.SEVERE, Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Only registers a click handler. All the work, including loading the FXML and adding
     * listeners, happens each time the settings row is clicked.
     */
    public void initProxySettings() {
        hbProxySettings.setOnMouseClicked(e -> {
            StackPane secondLayout = new StackPane();

            Scene secondScene = new Scene(secondLayout);

            proxyStage.setTitle("Настройки прокси");
            proxyStage.setScene(secondScene);
            URL location = getClass().getResource("/Proxy.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(location);
            // Using this controller makes the FXML bind its fx:id fields to the tfProxy*,
            // pfProxyPassword and cbUseProxy fields here, which the code below relies on.
            fxmlLoader.setController(this);

            try {
                secondLayout.getChildren().add(fxmlLoader.load());
                // Must come after load, because before that the fields are not yet injected.
                fillProxySettings();
            } catch (IOException ioe) {
                log.log(Level.SEVERE, Arrays.toString(ioe.getStackTrace()));
            }
            proxyStage.show();
            // The branch is chosen by the old value. For example, ticking the box goes from false
            // to true, takes the else branch, enables the fields and stores true at once, without
            // waiting for the window to close.
            cbUseProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue) {
                    tfProxyHost.setDisable(true);
                    tfProxyPort.setDisable(true);
                    tfProxyUser.setDisable(true);
                    pfProxyPassword.setDisable(true);
                    SettingsHelper.saveBooleanSetting(ENABLE_PROXY, false);
                } else {
                    tfProxyHost.setDisable(false);
                    tfProxyPort.setDisable(false);
                    tfProxyUser.setDisable(false);
                    pfProxyPassword.setDisable(false);
                    SettingsHelper.saveBooleanSetting(ENABLE_PROXY, true);
                }
            });

            // Port field accepts digits only, at most five of them and no more than 65535
            tfProxyPort.textProperty().addListener((observable, oldValue, newValue) -> {
                // setText below re-enters this listener. For example, "8a0801234" becomes
                // "80801234", that nested pass cuts it to "80801", and the next to "8080".
                if (newValue != null) {
                    if (!newValue.matches("\\d*")) {
                        tfProxyPort.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                    if (tfProxyPort.getText().length() > 5) {
                        tfProxyPort.setText(tfProxyPort.getText().substring(0, 5));
                    }
                    // The parse is safe here because the text has already been reduced to at most
                    // five digits. For example, "70000" is over 65535 and drops its last digit to
                    // become "7000".
                    if (tfProxyPort.getText().length() == 5 && Integer.parseInt(tfProxyPort.getText()) > 65535) {
                        tfProxyPort.setText(tfProxyPort.getText().substring(0, 4));
                    }
                }
            });
            // Closing the window is the point where the typed host, port, user and password are
            // persisted.
            proxyStage.setOnCloseRequest(event -> {
                saveProxySettings();
                proxyStage.close();
            });
        });
    }

    /**
     * Clears whatever the container holds and starts a sync straight away.
     */
    public void initUpdateRequest() {
        spContainer.getChildren().clear();
        restartDownload();
    }

    public void initUpdater() {
        spContainer.getChildren().clear();
        progressBar = new ProgressBar();
        progressBar.getStyleClass().add("progressBar");
        String updateText;
        // The label text depends on whether the launcher reports corrupted libraries.
        if(launcher.isCorruptedLibs()){
            updateText = "Восстановление системных файлов";
        }else
            updateText = "Подождите, идёт обновление";
        Label label = new Label(updateText);
        label.getStyleClass().add("white-label");
        VBox wrapper = new VBox(label, progressBar);
        wrapper.getStyleClass().add("bottomWrapper");
        spContainer.getChildren().add(wrapper);

    }

    /**
     * Reached through Platform.runLater, so it runs on the FX thread and may rebuild the
     * container.
     */
    private void errorDownloading() {
        spContainer.getChildren().clear();
        Label lblError = new Label("Ошибка подключения");
        lblError.getStyleClass().add("white-label");
        lblError.setAlignment(Pos.CENTER);
        Button btnIgnoreUpdate = new Button("Пропустить");
        Button btnRetry = new Button("Повторить попытку");
        HBox hbButtonWrapper = new HBox();
        hbButtonWrapper.setSpacing(16);
        hbButtonWrapper.setAlignment(Pos.CENTER);
        btnRetry.getStyleClass().add("button-light-blue");
        btnIgnoreUpdate.getStyleClass().add("button-light-blue");

        // The skip button is offered only when the libraries are intact; with corrupted libraries,
        // retrying is the only choice.
        if(!launcher.isCorruptedLibs())
            hbButtonWrapper.getChildren().add(btnIgnoreUpdate);
        hbButtonWrapper.getChildren().add(btnRetry);

        VBox vbWrapper = new VBox(lblError, hbButtonWrapper);
        vbWrapper.setAlignment(Pos.CENTER);
        vbWrapper.setSpacing(16);

        btnRetry.setOnAction(event -> restartDownload());

        // Skipping rolls back to the embedded manifest and launches from it on a background
        // thread. A failure here is only logged and leaves the error view on screen.
        btnIgnoreUpdate.setOnAction(event -> {
            log.info("ignore update");
            new Thread(() -> {
                try {
                    launcher.getSuperLauncher().rollBackManifest();
                    launcher.getSuperLauncher().loadEmbeddedManifest();
                    launcher.getSuperLauncher().createApplicationEnvironment();
                    launcher.launchAppFromManifest();
                }catch (Exception e){
                    log.severe(Arrays.toString(e.getStackTrace()));
                }
            }).start();
        });
        spContainer.getChildren().add(vbWrapper);
    }

    /**
     * Builds the progress view on the calling thread before starting the worker. Retry calls this
     * again, so the error view is replaced by a new progress bar.
     */
    private void restartDownload() {
        initUpdater();
        new Thread(() -> {
            try {
                launcher.getSuperLauncher().syncFiles();
                launcher.getSuperLauncher().createApplicationEnvironment();
                launcher.launchAppFromManifest();
            } catch (Exception e) {
                log.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
                // The worker thread may not touch the scene graph, so the error view is posted to
                // the FX thread.
                Platform.runLater(this::errorDownloading);
            }
        }).start();

    }

    /**
     * ProgressBar expects a value from 0 to 1, and a negative value shows an indeterminate bar.
     */
    public void updateProgress(double progress) {
        progressBar.setProgress(progress);
    }

    public void setImage(Image image) {
        ivReleaseNotes.setImage(image);
    }

    /**
     * The container is built once, on the first call, and reused afterwards. Whether it has a
     * cancel button is fixed by that first call: a null cancelText builds it without one. Later
     * calls only update the text and handlers.
     */
    private void initDialogContainer(String header, String okText, String cancelText, EventHandler<ActionEvent> onOk, EventHandler<ActionEvent> onCancel) {
        if (dialogContainer == null)
            dialogContainer = new DialogContainer(cancelText == null);
        dialogContainer.btnOk.setText(okText);
        dialogContainer.btnOk.setOnAction(onOk);
        if (cancelText != null) {
            dialogContainer.btnCancel.setText(cancelText);
            dialogContainer.btnCancel.setOnAction(onCancel);
        }
        dialogContainer.lblHeader.setText(header);
    }

    /**
     * A vertical layout with a wrapped, centred header above a row of buttons.
     */
    private class DialogContainer extends VBox {
        private final Button btnOk;
        private final Label lblHeader;
        private Button btnCancel;

        private DialogContainer(boolean ignoreCancel) {

            btnOk = new Button();
            // Being the default button, OK also fires when Enter is pressed.
            btnOk.setDefaultButton(true);
            btnOk.getStyleClass().add("button-orange");
            HBox btnContainer = new HBox(40, btnOk);

            if (!ignoreCancel) {
                btnCancel = new Button();
                btnCancel.getStyleClass().add("button-white");
                // Inserted at index 0 so the cancel button sits to the left of OK.
                btnContainer.getChildren().add(0, btnCancel);
            }

            btnContainer.setAlignment(Pos.CENTER);
            // Lets the row stretch to the full width of the parent VBox so that centre alignment
            // takes effect.
            btnContainer.setMaxWidth(Double.MAX_VALUE);

            lblHeader = new Label();
            lblHeader.getStyleClass().add("white-label");
            lblHeader.setWrapText(true);
            lblHeader.setAlignment(Pos.CENTER);
            lblHeader.setTextAlignment(TextAlignment.CENTER);

            setSpacing(20);
            getChildren().add(lblHeader);
            getChildren().add(btnContainer);
            setAlignment(Pos.CENTER);
        }
    }
}
