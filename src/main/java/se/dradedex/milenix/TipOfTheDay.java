package se.dradedex.milenix;

import javax.swing.JComponent;

import se.dradedex.component.JNotification;

/**
 * Utility for displaying tip of the day popups.
 */
public class TipOfTheDay {
  /**
   * Holds only the most recent delayed notifier, so a new tip can cancel a tip that has not been
   * shown yet.
   */
  private static Thread pendingNotifier;

  private TipOfTheDay() {
  }

  public static boolean isPendingNotification() {
    return pendingNotifier != null && pendingNotifier.isAlive();
  }

  public static boolean isShowingNotification() {
    JComponent n = MileNixContext.getInstance().getFrame().albumExplorer.getNotification();
    return n != null && n.isVisible();
  }

  public static void interruptPendingNotification() {
    if (pendingNotifier != null && pendingNotifier.isAlive()) {
      pendingNotifier.interrupt();
    }
  }

  public static void showInBackground(final JNotification n) {
    if (!Config.getConfig().isShowTipOfTheDay()) {
      return;
    }
    // Only one tip can be pending at a time. An earlier one still in its delay is interrupted and
    // never shown.
    interruptPendingNotification();
    pendingNotifier = new Thread("TipOfTheDay thread") {
      @Override
      public void run() {
        try {
          /*
           * Notification is shown after 1.5 seconds.
           */
          sleep(1500);
          MileNixContext.getInstance().getFrame().showNotification(n);
        }
        catch (InterruptedException ignored) {
        }
      }
    };
    pendingNotifier.start();
  }

  /**
   * Shows a tip to the user in a thread. If another thread tries to show a notification, the
   * previous thread gets interrupted.
   *
   * @param message the message to show.
   */
  public static void showInBackground(final String message) {
    if (!Config.getConfig().isShowTipOfTheDay()) {
      return;
    }
    showInBackground(message, 6);
  }

  /**
   * secs is passed to the notification as its expiration.
   */
  public static void showInBackground(final String message, int secs) {
    if (!Config.getConfig().isShowTipOfTheDay()) {
      return;
    }
    JNotification n = new JNotification(message, JNotification.Type.TIP);
    n.setPriority(JNotification.Priority.HIGH);
    // Each message is shown once: it is marked to be remembered and skipped on later calls.
    if (!n.isShownBefore()) {
      n.setRememberShown(true);
      n.setExpiration(secs);
      showInBackground(n);
    }
  }
}
