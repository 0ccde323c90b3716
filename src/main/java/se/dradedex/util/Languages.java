/*
 * Builds a combo-box model with one entry per .properties file in a directory, sorted
 * case-insensitively. Each entry's language code comes from the file name, and its label combines
 * the LanguageMapper name with the JDK locale display name.
 */
package se.dradedex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;

public class Languages {
  public static DefaultComboBoxModel<Item> modelFrom(File textsDir) {
    File[] files = textsDir.listFiles(file -> file.getName().endsWith(".properties"));

    ArrayList<Item> items = new ArrayList<>();
    for(File f : files) {
      String name = f.getName();
      int underscoreIndex = name.indexOf('_');
      String iso2;
      // The code is the text after the first underscore up to the last dot, so
      // "texts_pt_PT.properties" gives "pt_PT". A name with no underscore counts as English.
      if(underscoreIndex == -1) {
        iso2 = "en";
      } else iso2 = name.substring(underscoreIndex + 1, name.lastIndexOf('.'));
      items.add(new Item(iso2, LanguageMapper.getFullName(iso2) + " (" + new Locale(iso2).getDisplayName() + ")"));
    }

    Collections.sort(items, (o1, o2) -> ((String) o1.item).compareToIgnoreCase((String) o2.item));

    DefaultComboBoxModel model = new DefaultComboBoxModel<>();
    for(Item item : items) {
      model.addElement(item);
    }

    return model;
  }
}
