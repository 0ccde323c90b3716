/*
 * Shows the prompts a free copy puts up at startup, when opening settings and when an album
 * exceeds the object limit, each offering to open the pricing page or to start license activation.
 * The startup and settings prompts carry a "don't show again" box, and that choice is persisted in
 * user preferences, keyed per prompt and tied to a version marker string. A listener registered
 * when the class loads clears those choices as soon as the license becomes invalid. The size-limit
 * prompt instead decides whether creation may continue, throwing OperationAbortedException for
 * every answer except OK.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.milenix.component.Dialogs;

import se.dradedex.util.Debug;

public class FreeVersionDialogs
{    
    /**
     * Used here only as an argument to the displayed messages.
     */
    private static final int OBJECT_LIMIT = 24;
    
    private static final CurrentVersionDismisser onStartDismisser = new CurrentVersionDismisser("onStart");
    private static final CurrentVersionDismisser onSettingsDismisser = new CurrentVersionDismisser("onSettingsDismisser");
    private static final CurrentVersionDismisser onMakeAlbum = new CurrentVersionDismisser("onMakeAlbum");
    MileNixContext context;
    /**
     * The dialog result is compared by identity against these option strings, so the instances
     * passed as options must be the same ones tested afterwards.
     */
    String activateLicenseOption = Msg.get("ui.activateLicense");
    String pricingOption = Msg.get("ui.pricing");
    String cancelOption = Msg.get("cancel");
    String laterOption = Msg.get("ui.later");
    String okOption = Msg.get("ok");
    

    static
    {        
        //Forget the "dont show again"-dialogs as soon as the 
        //license becomes invalid
        final LicenseManager licenseManager = MileNixContext.getInstance().getLicenseManager();
        // Only a new value of exactly Boolean.FALSE clears the stored choices; a null or true
        // value leaves them in place.
        licenseManager.addPropertyChangeListener("licenseValid", pce ->
        {
            if (Boolean.FALSE.equals(pce.getNewValue()))
            {
                forgetAllDismissed();
            }
        });
    
    }
    
    static final Preferences prefs = Preferences.userNodeForPackage(FreeVersionDialogs.class);
    static final Preferences dontShowDialogsNode = prefs.node("dontShowDialogs");
    
    /**
     * Stores a dismissal as the version marker under its own key. isDismissed is true only when
     * the stored value equals that same marker, so any other stored value, or none, makes the
     * prompt show again.
     */
    private static class CurrentVersionDismisser
    {
        private String key;

        public CurrentVersionDismisser(String key)
        {
            this.key = key;
        }

        public boolean isDismissed()
        {
            return "34.2".equals(dontShowDialogsNode.get(key, null));
        }
        
        public void forget()
        {
            dontShowDialogsNode.remove(key);
        }
        
        public void dismiss()
        {
            dontShowDialogsNode.put(key, "34.2");
        }
    }
    
    
    public static void forgetAllDismissed()
    {
        onStartDismisser.forget();
        onSettingsDismisser.forget();
        onMakeAlbum.forget();
    }

    public FreeVersionDialogs(MileNixContext context)
    {
        this.context = context;
    }
    
    public void showOnStart()
    {
        if (onStartDismisser.isDismissed())
            return;
        
        JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
        
        // The message joins two localized texts inside HTML so that the line break between them
        // renders in the label.
        Object result = Dialogs.showOptionDialog(context.getFrame(), 
                new Object[] {
                        new JLabel("<html>"
                                + Msg.get("ui.aboutFreeInfo", AlbumBean.getDisplayVersion())
                                + "<br>"
                                + Msg.get("ui.licenseBenefits", OBJECT_LIMIT)
                                + "</html>"
                        ), 
                        new JLabel(" "), 
                        dontShowAgain,  
                        },
                Msg.get("ui.aboutFreeTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                new Object[]{okOption, pricingOption, activateLicenseOption}, 
                okOption);
        
        // The checkbox is honored however the dialog was closed.
        if (dontShowAgain.isSelected())
        {
            onStartDismisser.dismiss();
        }
        
        if (result == pricingOption)
        {
            pricingAction();
        }
        else if (result == activateLicenseOption)
        {
            activatLicenceAction();
        }
        
    }

    

    //--------------------------------------------------------------------------


    public void showOnSettings()
    {
        if (onSettingsDismisser.isDismissed())
            return;
        
        JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgainForThisVersion"));
        
        Object result = Dialogs.showOptionDialog(context.getFrame(), 
                new Object[] {
                        new JLabel("<html>"
                                + Msg.get("ui.onlyForLicensedUseInfo")
                                + "<br>"
                                + Msg.get("ui.licenseBenefits", OBJECT_LIMIT)
                                + "</html>"
                        ), 
                        new JLabel(" "), 
                        dontShowAgain,
                        },
                Msg.get("ui.onlyForLicensedUse"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                new Object[]{okOption, pricingOption, activateLicenseOption}, 
                okOption);
        
        if (dontShowAgain.isSelected())
        {
            onSettingsDismisser.dismiss();
        }

        if (result == pricingOption)
        {
            pricingAction();
        }
        else if (result == activateLicenseOption)
        {
            activatLicenceAction();
        }
        
    }
    //--------------------------------------------------------------------------

    public void showOnMake()
    {
        Object result = Dialogs.showOptionDialog(context.getFrame(), 
                new JLabel("<html>"
                + Msg.get("ui.sizeLimitExceededInfo", OBJECT_LIMIT)
                + "<br>"
                + Msg.get("ui.licenseBenefits", OBJECT_LIMIT) 
                + "</html>"
                ), 
                Msg.get("ui.sizeLimitExceeded"),
                JOptionPane.OK_CANCEL_OPTION,
                new Object[]{okOption, cancelOption, pricingOption, activateLicenseOption}, 
                okOption);
        
        if (result == pricingOption)
        {
            pricingAction();
            // Opening the pricing page or activating still aborts the current build; only OK
            // returns normally.
            throw new OperationAbortedException();
        }
        else if (result == activateLicenseOption)
        {
            activatLicenceAction();
            throw new OperationAbortedException();
        }
        else if (result == okOption)
        {
            return; //Ok to create
        }
        else //Abort on all other options
        {
            // Cancel, and any result that is not one of the option strings, ends up here.
            throw new OperationAbortedException();
        }

    }
    //--------------------------------------------------------------------------
    private void pricingAction()
    {
        try
        {
            // The customer id comes from the signed-in user's credentials, or else from the first
            // account profile if one exists. When neither yields an id, the page is opened without
            // the cid parameter.
            String cid = null;
            SignInManager sim = SignInManager.getInstance();
            if (sim.isSignedIn())
            {
                cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
            }
            else
            {
                AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
                if (profile != null)
                {
                    cid = AccountManager.getCid(profile);
                }
            }
            BrowserLauncher.openURL("http://shop.example/purchase"
                    + "?referrer=freeVersionDialog&utm_source=client&utm_medium=upgradeAction&utm_campaign=freeVersionDialog"
                    + (cid != null ? "&cid=" + cid : ""));
        }
        catch (IOException ex)
        {
            // A failure to launch the browser is shown to the user instead of propagating.
            Debug.showErrorDialog(context.getFrame(), ex);
        }
    }
    //--------------------------------------------------------------------------
    private void activatLicenceAction() 
    {
        // Requires the context's license manager to be a LicenseManagerImpl, since activation is
        // reached through that type.
        LicenseManagerImpl mgr = (LicenseManagerImpl)context.getLicenseManager();
        mgr.activateLicense();
    }
    //--------------------------------------------------------------------------
        
}
