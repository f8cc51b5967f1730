package nrs.jcards.gui.dialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nrs.jcards.JCards;
import nrs.jcards.gui.JCardsLabel;
import nrs.jcards.gui.JCardsPanel;
import nrs.jcards.gui.action.ActionEnum;

/**
 * Welcome dialog offering clickable shortcuts to common starting actions.
 *
 */
public class WelcomeDialog extends BaseDialog implements ChangeListener
{
  private JCards jcards;

  private static final String ONLINE_EXAMPLES =
      "http://www.jcards-home.example/java/JCards/examples/";

  public WelcomeDialog(JCards jcards)
  {
    // The dialog is modal, so the caller blocks until it is disposed.
    super(jcards.getFrame(), JCards.getLabelString("jcards.welcome"), true);
    this.jcards = jcards;
    // create the JPanel and set the layout to GridBagLayout as we're going to be adding to it in a particular manner
    JCardsPanel jcardsPanel = new JCardsPanel();
    // the panel replaces the dialog's content pane
    setContentPane(jcardsPanel);
    jcardsPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(20, 20, 40, 20);
    // REMAINDER ends the row after each component, so components stack one per row in the order
    // they are added.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1.0;
    // add the welcome label first
    JLabel label = new JCardsLabel("jcards.welcome", false);
    label.setFont(new Font("LucidaBright", Font.BOLD, 22));
    jcardsPanel.add(label, gbc);

    // The same constraints object is reused. add stores a copy, so changing insets here leaves the
    // title's spacing as it was.
    gbc.insets = new Insets(10, 100, 10, 50);
    Font labelFont = new Font("LucidaBright", Font.BOLD, 14);
    jcardsPanel.add(createOption("jcards.open", labelFont), gbc);
    jcardsPanel.add(createOption("jcards.example", labelFont), gbc);
    jcardsPanel.add(createOption("jcards.online.examples", labelFont), gbc);
    jcardsPanel.add(createOption("jcards.tutorial", labelFont), gbc);
    jcardsPanel.add(createOption("jcards.help", labelFont), gbc);
    // create a checkbox to determine whether this dialog shows or not in future
    JCheckBox cb = new JCheckBox(JCards.getLabelString("jcards.show"));
    cb.setFont(new Font("Dialog", Font.PLAIN, 10));
    cb.setHorizontalTextPosition(SwingConstants.LEFT);
    cb.setOpaque(false);
    cb.setBorder(null);
    cb.setForeground(Color.BLUE);
    // The box starts from the stored setting, so unticking it records that the dialog should not
    // be shown in future.
    cb.setSelected(JCards.getUserSettings().isShowWelcome());
    cb.addChangeListener(this);
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    // Only this last row gets vertical weight. It takes the spare height, which pushes the
    // checkbox to the bottom-right corner.
    gbc.weighty = 1.0;
    gbc.insets = new Insets(20, 20, 20, 5);
    jcardsPanel.add(cb, gbc);

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }

  /**
   * Create and format a label for the options section.
   *
   * @param labelKey
   *          the identifying key for the label, also used as its name
   */
  private JLabel createOption(String labelKey, Font labelFont)
  {
    JLabel label = new JCardsLabel(labelKey, false);
    label.setForeground(Color.BLUE);
    // when you mouseover you want the cursor to hand instead of whatever it was beneath
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.setFont(labelFont);
    label.setName(labelKey);
    label.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Each option's name is set to its label key in createOption, and labelClicked dispatches
        // on it. The key, the name and the strings compared there must stay identical, or a click
        // will only close the dialog.
        JLabel ml = (JLabel)e.getSource();
        labelClicked(ml.getName());
      }
      @Override
      public void mouseEntered(MouseEvent e)
      {
        JLabel ml = (JLabel)e.getSource();
        Font f = ml.getFont();
        // can't just modify the font, have to add an attribute.
        Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
        // Copying the existing attributes keeps the family, size and weight. Only the underline is
        // added here, and only the underline is removed on exit.
        attrs.putAll(f.getAttributes());
        attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        ml.setFont(new Font(attrs));
        ml.setForeground(Color.RED);
      }
      @Override
      public void mouseExited(MouseEvent e)
      {
        JLabel ml = (JLabel) e.getSource();
        Font f = ml.getFont();
        // remove the underline
        Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
        attrs.putAll(f.getAttributes());
        attrs.remove(TextAttribute.UNDERLINE);
        ml.setFont(new Font(attrs));
        ml.setForeground(Color.BLUE);
      }
    });
    return label;
  }

  @Override
  public Dimension getPreferredSize()
  {
    // The size is fixed whatever the content, so longer label texts may be clipped unless the user
    // resizes the dialog.
    return new Dimension(400, 350);
  }

  @Override
  public boolean isResizable()
  {
    return true;
  }

  /**
   * Listener for the 'Show welcome dialog' checkbox on this dialog.
   * It sets the setting in the UserSettings object.
   */
  @Override
  public void stateChanged(ChangeEvent e)
  {
    JCheckBox cb = (JCheckBox)e.getSource();
    // A ChangeEvent also fires on rollover and press, not only on toggling. The current selection
    // is written every time, so repeated writes of the same value are harmless.
    JCards.getUserSettings().setShowWelcome(cb.isSelected());
  }

  /**
   * Action performed when a label is clicked.
   *
   * @param labelName
   *          the label name identifying the label that was clicked
   */
  private void labelClicked(String labelName)
  {
    if (labelName.equals("jcards.open"))
      jcards.openFile(null);
    else if (labelName.equals("jcards.example"))
      jcards.createExampleDB();
    else if (labelName.equals("jcards.tutorial"))
    {
      Action action = jcards.getFrame().getAction(ActionEnum.TUTORIAL);
      // The action receives a null event, so it must not rely on the event's source or command.
      action.actionPerformed(null);
    }
    else if (labelName.equals("jcards.help"))
    {
      Action action = jcards.getFrame().getAction(ActionEnum.HELP);
      action.actionPerformed(null);
    }
    else if (labelName.equals("jcards.online.examples"))
    {
      try
      {
        // open the online examples page
        URL url = new URL(ONLINE_EXAMPLES);
        jcards.getFrame().displayURL(url);
      }
      catch (MalformedURLException mfex)
      {
        Logger.getLogger(WelcomeDialog.class.getName());
      }
    }
    // This runs after every branch, including a name that matches none of them. Any click on an
    // option closes the dialog once that option's action returns.
    dispose();
  }
}
