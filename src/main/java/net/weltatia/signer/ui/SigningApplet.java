/*
 * Implements a browser-embedded Swing form where a user unlocks a key store with a PIN, picks one
 * of its certificates and signs a list of file URLs with it. init builds the components on the
 * event thread, then reads applet parameters into the file list, the destination map, display
 * flags and the provider type, and creates the key provider. Pressing the PIN button logs in and
 * fills the certificate list, and selecting an entry fills the detail labels. Signing walks the
 * file list, takes each URL's destination from the parameter map or a save dialog, and hands
 * source, destination, provider and alias to UniversalSigner. Certificate list positions are used
 * directly as indexes into the provider's alias array, so the list must be filled from getAliases
 * in the same order.
 */
package net.weltatia.signer.ui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;

import net.weltatia.signer.providers.KeyProvider;
import net.weltatia.signer.providers.KeyProviderType;
import net.weltatia.signer.providers.PKCS11Provider;
import net.weltatia.signer.providers.PKCS12Provider;
import net.weltatia.signer.util.CertificateInfo;
import net.weltatia.signer.util.GlobalUncaughtExceptionHandler;
import net.weltatia.signer.util.UniversalSigner;

public class SigningApplet extends Applet {
    /**
     * Set only when the showAddRemoveFiles parameter is exactly "true"; updateUI uses it to show
     * or hide the add/remove button row.
     */
    private boolean showAddRemoveFiles = false;
    private boolean showFilesPanel = false;
    /**
     * Becomes true only after a whole signing run finishes without an exception, and nothing sets
     * it back to false; it is read through isFileSigned.
     */
    private boolean fileSigned = false;
    /**
     * Script text run after a successful signing run; for example "done()" becomes the URL
     * "javascript:done();".
     */
    private String jsCallback;
    /**
     * Path of the PKCS12 key file; when it is null, createKeyProvider asks for one with an open
     * dialog and keeps the answer here.
     */
    private String certificateFile;
    /**
     * Maps each source URL to the destination URL from the matching numbered parameter; a source
     * with no entry gets a save dialog when it is signed.
     */
    private HashMap<URL, URL> destinations;
    /**
     * Stays null when the providerType parameter is not recognised, and then createKeyProvider
     * creates nothing.
     */
    private KeyProviderType providerType;
    /**
     * Null until createKeyProvider succeeds; login must be called on it before its aliases or
     * certificates are read.
     */
    private KeyProvider provider;

    /**
     * Runs all setup synchronously on the AWT event thread through invokeAndWait. The order
     * matters: initComponents must run before parseParams, because addLocation writes into
     * FilesList's model, and updateUI reads the flags that parseParams sets. createKeyProvider
     * runs last, so a PKCS12 open dialog appears over an already built form.
     */
    @Override
    public void init() {
        try {
            java.awt.EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    installGlobalExceptionHandler();
                    initComponents();
                    parseParams();
                    updateUI();
                    createKeyProvider();
                }
            });
        } catch (Exception ex) {
            // A failure inside run reaches here wrapped by invokeAndWait; it is only printed, and
            // the applet keeps whatever was built up to that point.
            ex.printStackTrace();
        }
    }

    public void installGlobalExceptionHandler() {
        // Replaces the JVM-wide default, so an uncaught exception on any thread that has no
        // handler of its own goes to GlobalUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalUncaughtExceptionHandler());
    }

    public void parseParams() {
        // Parameters are numbered from 1 in pairs: location1 with destination1, location2 with
        // destination2, and so on.
        int index = 1;
        destinations = new HashMap();
        String location;
        // Reading stops at the first missing locationN, so a gap ends the list: given location1,
        // location2 and location4, only the first two are read. The index < 32 test caps the pairs
        // at 31.
        while ((location = getParameter("location" + String.valueOf(index))) != null && index < 32) {
            try {
                // A malformed location shows an error and skips its destination. Because index++
                // is outside the try, the loop still moves on to the next number.
                URL locationURL = new URL(location);
                addLocation(locationURL);
                // The destination is optional; a location that is already added but has a
                // malformed destination stays in the list with no map entry.
                String destination = getParameter("destination" + String.valueOf(index));
                if (destination != null) {
                    URL destinationURL = new URL(destination);
                    destinations.put(locationURL, destinationURL);
                }
            } catch (MalformedURLException ex) {
                showErrorMessage("Invalid URL!", ex);
            }
            index++;
        }

        if (getParameter("showFilesPanel") != null) {
            // Any value other than exactly "true" (case-sensitive) hides the panel; a missing
            // parameter keeps the default false.
            showFilesPanel = (getParameter("showFilesPanel").equals("true"));
        }

        if (getParameter("showAddRemoveFiles") != null) {
            showAddRemoveFiles = (getParameter("showAddRemoveFiles").equals("true"));
        }

        // May be null, in which case a PKCS12 provider prompts for the file later.
        certificateFile = getParameter("certificateFile");

        String providerTypeParam = getParameter("providerType");
        // Default provider is PKCS11
        if (providerTypeParam == null || providerTypeParam.equals("pkcs11")) {
            providerType = KeyProviderType.PKCS11;
        } else if (providerTypeParam.equals("pkcs12")) {
            providerType = KeyProviderType.PKCS12;
        } else {
            // providerType stays null here, so createKeyProvider and then loadAvailableCerts do
            // nothing further.
            showErrorMessage("Invalid provider type: " + providerTypeParam, null);
        }

        jsCallback = getParameter("jsCallback");
    }

    /**
     * Builds the provider for providerType. PKCS11 needs no input, while PKCS12 needs a key file
     * path and asks for one with an open dialog if no parameter gave it.
     */
    public void createKeyProvider() {
        if (providerType == KeyProviderType.PKCS11) {
            provider = new PKCS11Provider();
        } else if (providerType == KeyProviderType.PKCS12) {
            try {
                if (certificateFile == null) {
                    certificateFile = browseForFile(false);
                }

                provider = new PKCS12Provider(certificateFile);
            } catch (FileNotFoundException ex) {
                // The provider stays null, so the next PIN press goes through loadAvailableCerts,
                // which tries to create it again.
                showErrorMessage("Could not init PKCS12 provider!", ex);
            }
        }
    }

    /**
     * Creates the provider on demand, logs in with the typed password and replaces the certificate
     * list with one display string per alias, kept in getAliases order. An entry shows "O, CN"
     * when the subject has an organization, for example O=Dept and CN=Signer give "Dept, Signer",
     * and otherwise shows the CN alone.
     */
    public void loadAvailableCerts(String password) {
        try {
            if (provider == null) {
                createKeyProvider();
                if (provider == null) {
                    return;
                }
            }

            // login has to come before getAliases and getCertificate, which read the unlocked
            // store.
            provider.login(password);
            String[] aliases = provider.getAliases();

            DefaultListModel<String> dlm = new DefaultListModel<String>();
            // Entry i of the list stands for aliases[i]; getSelectedCertAlias depends on this
            // one-to-one order.
            for (int i = 0; i < aliases.length; i++) {
                CertificateInfo certInfo = new CertificateInfo(provider.getCertificate(aliases[i]));
                String O  = certInfo.getSubject("O");
                String CN = certInfo.getSubject("CN");

                String certString;
                // A missing or empty organization falls back to the common name alone.
                if (O != null && !O.equals("")){
                    certString = O + ", " + CN;
                } else {
                    certString = CN;
                }

                dlm.addElement(certString);
            }

            // Setting a new model drops the previous entries. Selecting index 0 fires the
            // selection listener, which fills the detail labels for the first certificate; with no
            // aliases the list stays empty and unselected.
            CertificatesList.setModel(dlm);
            CertificatesList.setSelectedIndex(0);
        } catch (GeneralSecurityException ex) {
            showErrorMessage("Could not login (wrong PIN?)", ex);
        } catch (FileNotFoundException ex) {
            showErrorMessage("No suitable PKCS11 library found!", ex);
        } catch (IOException ex) {
            showErrorMessage("Could not create key provider!", ex);
        }
    }

    /**
     * Tries the Windows look and feel, then the system one, and ignores a failure of both. After
     * that it applies the display flags and gives the PIN field focus.
     */
    public void updateUI() {
        try {
            // Set to Windows LaF if it is possible
            javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            try {
                // If failed - set to System LaF
                javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                // Cannot set LaF - just keep going
            }
        }

        // BoxLayout skips invisible children, so hidden panels take up no space in the column.
        FilesLabelPanel.setVisible(showFilesPanel);
        FilesPanel.setVisible(showFilesPanel);
        AddFilesPanel.setVisible(showAddRemoveFiles);
        PINField.requestFocus();
    }

    public void showErrorMessage(String message, Exception ex) {
        // The dialog is modal, so the caller waits here until the user closes it.
        javax.swing.JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);

        // With a null exception only the dialog is shown; otherwise the exception is also logged
        // at SEVERE and posted through a new handler instance.
        if (ex != null) {
            Logger.getLogger(SigningApplet.class.getName()).log(Level.SEVERE, null, ex);
            new GlobalUncaughtExceptionHandler().postException(ex);
        }
    }

    public void showInfoMessage(String message) {
        javax.swing.JOptionPane.showMessageDialog(this, message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the URL in the default browser when the desktop API is supported, and otherwise does
     * nothing. toURI can throw for URLs that are not valid URIs, and the broad catch turns this
     * into an error dialog.
     */
    public void showLocation(URL location) {
        try {
            // open the default web browser for the link clicked.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();

                desktop.browse(location.toURI());
            }
        } catch (Exception ex) {
            showErrorMessage("Cannot open " + location, ex);
        }
    }

    /**
     * Maps the selected list index into the provider's alias array. Callers check for a selection
     * first, because index -1 is not a valid array index.
     */
    public String getSelectedCertAlias() throws KeyStoreException {
        return provider.getAliases()[CertificatesList.getSelectedIndex()];
    }

    public X509Certificate getSelectedCert()  throws KeyStoreException {
        return provider.getCertificate(getSelectedCertAlias());
    }

    public void addLocation(URL location) {
        // FilesList is given a DefaultListModel in initComponents, so the cast holds. Elements are
        // URL objects rather than strings, and signWithSelectedCert casts them back.
        DefaultListModel dlm = (DefaultListModel)FilesList.getModel();
        dlm.addElement(location);
        FilesList.setModel(dlm);
    }

    /**
     * Returns the chosen file's absolute path on approval, and null on cancel or error; an error
     * also shows a dialog. Each call creates a new chooser, so it opens in the default directory.
     */
    public String browseForFile(boolean save) {
        JFileChooser fc = new JFileChooser();
        int result;

        if (save) {
            result = fc.showSaveDialog(this);
        } else {
            result = fc.showOpenDialog(this);
        }

        switch(result) {
            case JFileChooser.ERROR_OPTION : {
                showErrorMessage("Unknown error occured!", null);
                break;
            }
            case JFileChooser.CANCEL_OPTION : {
                break;
            }
            case JFileChooser.APPROVE_OPTION : {
                return fc.getSelectedFile().getAbsolutePath();
            }
        }

        return null;
    }

    public void removeSelectedFiles() {
        DefaultListModel dlm = (DefaultListModel)FilesList.getModel();
        int[] selectedIndices = FilesList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Remove from the end so the remaining selected indices stay valid
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                // For a selection {1, 3}, index 3 goes first and then index 1; removing 1 first
                // would shift the element at 3 down to 2. Entries in destinations are not removed.
                dlm.removeElementAt(selectedIndices[i]);
            }
        }
    }

    /**
     * Signs every URL in the file list, in list order, with the selected alias. An exception on
     * any file ends the loop at that file: earlier files have already been passed to the signer,
     * fileSigned stays as it was and only the error dialog appears.
     */
    public void signWithSelectedCert() {
        try {
            String alias = getSelectedCertAlias();
            DefaultListModel dlm = (DefaultListModel)FilesList.getModel();
            for (int i = 0; i < dlm.getSize(); i++) {
                // The cast holds because addLocation only ever adds URL objects.
                URL source = (URL)FilesList.getModel().getElementAt(i);
                URL dest;
                if ((dest = destinations.get(source)) == null) {
                    // A source with no mapped destination gets a save dialog, and the chosen path
                    // becomes a file: URL.
                    dest = new File(browseForFile(true)).toURI().toURL();
                }

                // A new signer is made for each file and given the shared provider, which must
                // already be logged in.
                new UniversalSigner().sign(source, dest, provider, alias);
            }

            showInfoMessage("File(s) successfully signed!");
            fileSigned = true;

            // Runs only after every file is signed and the modal info dialog is closed; an empty
            // callback is skipped.
            if (jsCallback != null && !jsCallback.equals("")) {
                getAppletContext().showDocument(new URL("javascript:" + jsCallback + ";"));
            }
        } catch (Exception ex) {
            showErrorMessage("Cannot sign files!", ex);
        }
    }

    public boolean isFileSigned() {
        // Stays true from the first fully successful run onward.
        return fileSigned;
    }

    /** This method is called from within the init() method to
     * initialize the form.
     */
    private void initComponents() {

        // Every component is created before any is configured, because several setup calls refer
        // to other components, such as setLabelFor(PINField).
        jLabel6 = new javax.swing.JLabel();
        InfoPanel = new javax.swing.JPanel();
        InfoLabel = new javax.swing.JLabel();
        PINPanel = new javax.swing.JPanel();
        PINCodeLabel = new javax.swing.JLabel();
        PINField = new javax.swing.JPasswordField();
        PINButton = new javax.swing.JButton();
        CertificatesPanel = new javax.swing.JPanel();
        AvailableLabelPanel = new javax.swing.JPanel();
        AvailableLabels = new javax.swing.JLabel();
        CertificatesListScroll = new javax.swing.JScrollPane();
        CertificatesList = new javax.swing.JList();
        CertificateInfoPanel = new javax.swing.JPanel();
        commonNameCaption = new javax.swing.JLabel();
        commonNameLabel = new javax.swing.JLabel();
        organizationCaption = new javax.swing.JLabel();
        organizationLabel = new javax.swing.JLabel();
        emailCaption = new javax.swing.JLabel();
        emailLabel = new javax.swing.JLabel();
        issuerCaption = new javax.swing.JLabel();
        issuerLabel = new javax.swing.JLabel();
        validNotBeforeCaption = new javax.swing.JLabel();
        validNotBeforeLabel = new javax.swing.JLabel();
        validNotAfterCaption = new javax.swing.JLabel();
        validNotAfterLabel = new javax.swing.JLabel();
        FilesLabelPanel = new javax.swing.JPanel();
        FilesLabel = new javax.swing.JLabel();
        FilesPanel = new javax.swing.JPanel();
        FilesListPanel = new javax.swing.JScrollPane();
        FilesList = new javax.swing.JList();
        AddFilesPanel = new javax.swing.JPanel();
        AddFile = new javax.swing.JButton();
        RemoveFile = new javax.swing.JButton();
        SignPanel = new javax.swing.JPanel();
        SignButton = new javax.swing.JButton();
        VersionPanel = new javax.swing.JPanel();
        versionLabel = new javax.swing.JLabel();

        jLabel6.setText("jLabel6");

        // PAGE_AXIS stacks the panels top to bottom in the order they are added: info, PIN,
        // certificates, files label, files, add/remove, sign, version.
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));

        InfoLabel.setLabelFor(PINField);
        InfoLabel.setText("<html>\n<center>За да видите наличните сертификати, моля въведете PIN код и натиснете <b>\"Потвърди\"</b></center>\n</html>");
        InfoLabel.setOpaque(true);
        // The fixed 400 by 36 preferred size makes the HTML text wrap onto two centered lines.
        InfoLabel.setPreferredSize(new java.awt.Dimension(400, 36));
        InfoLabel.setRequestFocusEnabled(false);
        InfoPanel.add(InfoLabel);

        add(InfoPanel);

        // A width of 32767 with a maximum height of 46 lets the PIN row stretch across the column
        // in BoxLayout but not grow taller.
        PINPanel.setMaximumSize(new java.awt.Dimension(32767, 46));
        PINCodeLabel.setLabelFor(PINField);
        PINCodeLabel.setText("Въведете PIN код:");
        PINPanel.add(PINCodeLabel);

        PINField.setColumns(8);
        PINPanel.add(PINField);

        // The icon is loaded from /images on the classpath, and the resource URL is used directly,
        // so the image must be present there.
        PINButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/lock.png"))); // NOI18N
        PINButton.setText("Потвърди");
        PINButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PINButtonActionPerformed(evt);
            }
        });
        PINPanel.add(PINButton);

        add(PINPanel);

        CertificatesPanel.setLayout(new javax.swing.BoxLayout(CertificatesPanel, javax.swing.BoxLayout.PAGE_AXIS));

        AvailableLabels.setFont(new java.awt.Font("DejaVu Sans", 1, 13));
        AvailableLabels.setLabelFor(CertificatesList);
        AvailableLabels.setText("Налични сертификати:");
        AvailableLabelPanel.add(AvailableLabels);

        CertificatesPanel.add(AvailableLabelPanel);

        CertificatesList.setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));
        CertificatesList.setModel(new javax.swing.DefaultListModel());
        // Single selection keeps one selected index, which maps to exactly one alias.
        CertificatesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Also fires when loadAvailableCerts selects index 0 after filling the list.
        CertificatesList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                CertificatesListValueChanged(evt);
            }
        });
        CertificatesListScroll.setViewportView(CertificatesList);

        CertificatesPanel.add(CertificatesListScroll);

        CertificateInfoPanel.setLayout(new java.awt.GridBagLayout());

        commonNameCaption.setText("Титуляр:");
        // The first caption and the first value label keep the default relative grid position, so
        // they fall at (0,0) and (1,0); later rows set gridx and gridy explicitly. ipadx is 40 for
        // captions and 80 for values.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(commonNameCaption, gridBagConstraints);

        commonNameLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        // A single space instead of empty text keeps the label's height before a certificate is
        // chosen; the fixed 120 by 14 size keeps the grid column steady.
        commonNameLabel.setText(" ");
        commonNameLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        commonNameLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        commonNameLabel.setName("commonNameLabel");
        commonNameLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(commonNameLabel, gridBagConstraints);

        organizationCaption.setText("Организация:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(organizationCaption, gridBagConstraints);

        organizationLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        organizationLabel.setText(" ");
        organizationLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        organizationLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        organizationLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(organizationLabel, gridBagConstraints);

        emailCaption.setText("E-mail:");
        emailCaption.setMaximumSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(emailCaption, gridBagConstraints);

        emailLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        emailLabel.setText(" ");
        emailLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        emailLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        emailLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(emailLabel, gridBagConstraints);

        issuerCaption.setText("Издател:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(issuerCaption, gridBagConstraints);

        issuerLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        issuerLabel.setText(" ");
        issuerLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        issuerLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        issuerLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(issuerLabel, gridBagConstraints);

        validNotBeforeCaption.setText("Валиден след:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(validNotBeforeCaption, gridBagConstraints);

        validNotBeforeLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        validNotBeforeLabel.setText(" ");
        validNotBeforeLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        validNotBeforeLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        validNotBeforeLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(validNotBeforeLabel, gridBagConstraints);

        validNotAfterCaption.setText("Валиден преди:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(validNotAfterCaption, gridBagConstraints);

        validNotAfterLabel.setFont(new java.awt.Font("Tahoma", 1, 11));
        validNotAfterLabel.setText(" ");
        validNotAfterLabel.setMaximumSize(new java.awt.Dimension(120, 14));
        validNotAfterLabel.setMinimumSize(new java.awt.Dimension(120, 14));
        validNotAfterLabel.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 80;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        CertificateInfoPanel.add(validNotAfterLabel, gridBagConstraints);

        CertificatesPanel.add(CertificateInfoPanel);

        add(CertificatesPanel);

        FilesLabel.setLabelFor(FilesList);
        FilesLabel.setText("<html>\n  <center>\n\n    <b>Файлове за подписване:</b><br/>\n    <font size=\"-2\">(имате възможност да прегледате съдържанието<br/>\n    на файловете чрез двойно кликане върху тях)</font>\n\n  </center>\n</html>");
        FilesLabelPanel.add(FilesLabel);

        add(FilesLabelPanel);

        FilesPanel.setLayout(new java.awt.BorderLayout());

        FilesList.setFont(new java.awt.Font("DejaVu Sans", 1, 13));
        // Takes the textHighlight color from the look and feel current at build time, which is
        // before updateUI changes it.
        FilesList.setForeground(javax.swing.UIManager.getDefaults().getColor("textHighlight"));
        FilesList.setModel(new javax.swing.DefaultListModel());
        // The listener gets every click, but FilesListMouseClicked acts only on double clicks.
        FilesList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                FilesListMouseClicked(evt);
            }
        });
        FilesListPanel.setViewportView(FilesList);

        // In PAGE_START the scroll pane keeps its preferred height instead of filling the panel.
        FilesPanel.add(FilesListPanel, java.awt.BorderLayout.PAGE_START);

        add(FilesPanel);

        AddFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/add.png"))); // NOI18N
        AddFile.setText("Добави");
        AddFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddFileActionPerformed(evt);
            }
        });
        AddFilesPanel.add(AddFile);

        RemoveFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/delete.png"))); // NOI18N
        RemoveFile.setText("Изтрий");
        RemoveFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RemoveFileActionPerformed(evt);
            }
        });
        AddFilesPanel.add(RemoveFile);

        add(AddFilesPanel);

        SignPanel.setMaximumSize(new java.awt.Dimension(32767, 46));
        SignButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/certificate.png"))); // NOI18N
        SignButton.setLabel("Подписване и изпращане на файловете");
        SignButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SignButtonActionPerformed(evt);
            }
        });
        SignPanel.add(SignButton);

        add(SignPanel);

        // LINE_AXIS lays the version label out in a single horizontal row.
        VersionPanel.setLayout(new javax.swing.BoxLayout(VersionPanel, javax.swing.BoxLayout.LINE_AXIS));
        versionLabel.setFont(new java.awt.Font("DejaVu Sans", 1, 10));
        versionLabel.setText("Версия 1.06");
        VersionPanel.add(versionLabel);

        add(VersionPanel);
    }

    private void FilesListMouseClicked(java.awt.event.MouseEvent evt) {
        // Acts only on a double click that has a selected entry. The URL is turned into a string
        // and parsed again before it is opened in the browser.
        if (evt.getClickCount() == 2 && ((JList)evt.getSource()).getSelectedValue() != null) {
            String selected = ((JList)evt.getSource()).getSelectedValue().toString();
            try {
                showLocation(new URL(selected));
            } catch (MalformedURLException ex) {
                showErrorMessage("Invalid URL - " + selected, ex);
            }
        }
}

    private void RemoveFileActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the list entries go; their destination map entries stay.
        removeSelectedFiles();
    }

    private void AddFileActionPerformed(java.awt.event.ActionEvent evt) {
        // A file added here has no destinations entry, so signing will ask for its save path.
        String location = browseForFile(false);
        if (location != null) {
            try {
                // The chosen path becomes a file: URL, matching the URL elements added from
                // parameters.
                addLocation(new File(location).toURI().toURL());
            } catch (MalformedURLException ex) {
                showErrorMessage("Invalid URL - " + location, ex);
            }
        }
}

    private void PINButtonActionPerformed(java.awt.event.ActionEvent evt) {
          // Each press logs in again and rebuilds the certificate list from scratch.
          loadAvailableCerts(PINField.getText());
}

    private void SignButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Checking the selection first keeps getSelectedCertAlias from indexing the alias array
        // with -1.
        if (CertificatesList.getSelectedValue() == null) {
            showErrorMessage("Please, select certificate first!", null);
        } else {
            signWithSelectedCert();
        }
    }

    /**
     * Fills the detail labels for the selected certificate and colors its validity dates. Index
     * -1, as when the list is replaced or cleared, is ignored.
     */
    private void CertificatesListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (CertificatesList.getSelectedIndex() < 0) {
            return;
        }
        try {
            X509Certificate selectedCert = getSelectedCert();
            CertificateInfo certInfo = new CertificateInfo(selectedCert);

            commonNameLabel.setText(certInfo.getSubject("CN"));
            organizationLabel.setText(certInfo.getSubject("O"));
            emailLabel.setText(certInfo.getSubject("EMAILADDRESS"));
            issuerLabel.setText(certInfo.getIssuer("CN"));
            validNotBeforeLabel.setText(selectedCert.getNotBefore().toString());
            validNotAfterLabel.setText(selectedCert.getNotAfter().toString());

            // The dates are compared with the current time: a notBefore after now (not yet valid)
            // or a notAfter before now (expired) turns that label red. For example, a notAfter of
            // yesterday shows in red. Signing is not blocked by this.
            Date today = new Date();
            if (selectedCert.getNotBefore().after(today)) {
                validNotBeforeLabel.setForeground(Color.red);
            } else {
                validNotBeforeLabel.setForeground(Color.black);
            }

            if (selectedCert.getNotAfter().before(today)) {
                validNotAfterLabel.setForeground(Color.red);
            } else {
                validNotAfterLabel.setForeground(Color.black);
            }
        } catch (KeyStoreException ex) {
            showErrorMessage("Could not get certificate info!", ex);
        }
}

    // Variables declaration
    private javax.swing.JButton AddFile;
    private javax.swing.JPanel AddFilesPanel;
    private javax.swing.JPanel AvailableLabelPanel;
    private javax.swing.JLabel AvailableLabels;
    private javax.swing.JPanel CertificateInfoPanel;
    /**
     * Holds display strings whose positions match the provider's alias order.
     */
    private javax.swing.JList CertificatesList;
    private javax.swing.JScrollPane CertificatesListScroll;
    private javax.swing.JPanel CertificatesPanel;
    private javax.swing.JLabel FilesLabel;
    private javax.swing.JPanel FilesLabelPanel;
    /**
     * Holds URL objects: locations from parameters and files added with the add button.
     */
    private javax.swing.JList FilesList;
    private javax.swing.JScrollPane FilesListPanel;
    private javax.swing.JPanel FilesPanel;
    private javax.swing.JLabel InfoLabel;
    private javax.swing.JPanel InfoPanel;
    private javax.swing.JButton PINButton;
    private javax.swing.JLabel PINCodeLabel;
    /**
     * Its text is passed as the password to provider.login on each PIN button press.
     */
    private javax.swing.JPasswordField PINField;
    private javax.swing.JPanel PINPanel;
    private javax.swing.JButton RemoveFile;
    private javax.swing.JButton SignButton;
    private javax.swing.JPanel SignPanel;
    private javax.swing.JPanel VersionPanel;
    private javax.swing.JLabel commonNameLabel;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JLabel issuerLabel;
    private javax.swing.JLabel commonNameCaption;
    private javax.swing.JLabel issuerCaption;
    private javax.swing.JLabel validNotBeforeCaption;
    private javax.swing.JLabel validNotAfterCaption;
    private javax.swing.JLabel emailCaption;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel organizationCaption;
    private javax.swing.JLabel organizationLabel;
    private javax.swing.JLabel validNotAfterLabel;
    private javax.swing.JLabel validNotBeforeLabel;
    private javax.swing.JLabel versionLabel;
    // End of variables declaration

}
