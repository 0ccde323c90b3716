package se.dradedex.tags;

/**
 * Utility class used to parse XML-like documents
 */
public class Elements {

  /**
   * Strip HTML-style Comments from a document
   *
   * @param  doc  Document to strip comments from
   *
   * @return  Stripped document
   */
        public static String stripComments(String doc) {
          // Only the first "<!--" is checked up front. With no comment at all, the same string is
          // returned without building a copy.
          int cStart = doc.indexOf("<!--");
          if (cStart == -1) {
            return doc;
          }
          StringBuilder buf = new StringBuilder();
          while (true) {
            // Text before each comment is kept. The comment itself is never appended.
            buf.append(doc.substring(0, cStart));
            // Go from the start of the comment
            doc = doc.substring(cStart);
            // Look for the ending
            int cEnd = doc.indexOf("-->");
            // An unterminated comment drops everything from "<!--" to the end of the document.
            if (cEnd == -1) {
              // No comment end, ignore the rest
              return buf.toString();
            }
            // Skips the three characters of "-->". For example, "a<!--x-->b" gives "ab".
            doc = doc.substring(cEnd+3);
            cStart = doc.indexOf("<!--");
            if (cStart == -1) {
              // No more comments
              break;
            }
          }
          buf.append(doc);
          return buf.toString();
        }


  /** @see #getNextElement(String[], Section, int, boolean) */
  public static Element getNextElement(String[] names, Section sec, boolean startsWith) throws ElementException {
    return getNextElement(names, sec, 0, startsWith);
  }

  /**
   * Returns the earlier of the next '<' or '$' at or after start, or -1 if neither occurs. A
   * missing one becomes Integer.MAX_VALUE so the comparison picks the one that was found.
   */
  static final int indexOfIntroducer(Section sec, int start) {
    int tagOffset = sec.indexOf('<', start);
    int dollarOffset = sec.indexOf('$', start);
    if (tagOffset == -1 && dollarOffset == -1) {
      return -1;
    }
    if (tagOffset == -1) {
      tagOffset = Integer.MAX_VALUE;
    }
    if (dollarOffset == -1) {
      dollarOffset = Integer.MAX_VALUE;
    }
    return tagOffset < dollarOffset ? tagOffset : dollarOffset;
  }

  /**
   * Get the next element with any of the names specified in the names array
   *
   * @param  names   Array with names to look for
   *
   * @param  sec     Section to look for elements
   *
   * @param  start   Offset where to start looking
   *
   * @param  startsWith If true, the type of element can be an element name
   *   that starts with any of the names.
   *   So if you search for the "b" element, an element named "body" will be returned.
   *
   * @return  Found Element, or null if no element with a matching name
   */
  public static Element getNextElement(String[] names, Section sec, int start, boolean startsWith) throws ElementException {
    int offset = start;
    // Start looking for an element from the search offset
    while ((offset = indexOfIntroducer(sec, offset)) != -1) {
      if (sec.charAt(offset) == '$') {
        if (offset+1 < sec.length() && sec.charAt(offset+1) == '{') {
          // Any "${" returns the first expression in the whole section, searched from offset 0
          // rather than from start, regardless of names.
          return getExpressionLanguage(sec);
        }
        // Continue after '$'
        offset++;
        continue;
      }
      boolean endTag = false;
      // Check if end tag
      if (sec.charAt(offset+1) == '/') {
        endTag = true;
        // Moves onto the '/', so the name comparison at offset+1 starts just after it.
        offset++;
      }
      int nameIndex=0;
      // Check all names if there is any match
      while (nameIndex < names.length) {
        // A name must occur right after '<' (or "</"). Unless startsWith is set, the next
        // character must not be a Java identifier part. Searching for "b" then accepts "<b>" and
        // "<b x=1>" but rejects "<body>".
        if (!sec.startsWith(names[nameIndex], offset+1) ||
            (!startsWith &&
             (sec.charAt(offset+1+names[nameIndex].length()) != '=' &&
              Character.isJavaIdentifierPart(sec.charAt(offset+1+names[nameIndex].length()))))) {
          nameIndex++;
        } else {
          // Name is ok
          break;
        }
      }
      if (nameIndex == names.length) {
        // This is not a match, go to next character
        offset++;
        continue;
      }

      // Scriptlets are found by getScriptlet, which scans from the beginning of the section.
      if (names[nameIndex].equals("%")) {
        // Get scriptlet
        return getScriptlet(sec);
      }
      // Create a new element
      Element element = new Element();

      // Set what's before the element in the section
      element.preElement = sec.subsection(0, offset);

      // Example: "a<%--x--%>b" has '<' at 1, content from 5 to 6 ("x"), and postIndex 10.
      if (names[nameIndex].equals("%--")) {
        // We have a JSP style comment, find end
        int endOffset = sec.indexOf("--%>", offset+1);
        if (endOffset != -1) {
          // We have a match
          element.name = names[nameIndex];
          // Content is the comment content
          int contentIndex = offset + "<%--".length();
          element.content = sec.subsection(contentIndex, endOffset);
          // Set post element
          element.postIndex = endOffset + "--%>".length();
          element.postElement = sec.subsection(element.postIndex);
          // Dont continue on this one.
          return element;
        } else {
          throw new ElementException("JSP style comment has no ending tag", sec, offset);
        }
      }

      // Tokenize the element tag
      AttributeTokenizer tokenizer = new AttributeTokenizer(sec.toString(), offset+1);
      // The first token is the tag name
      String name = element.name = tokenizer.nextName();
      // The end tag is reported only after its name is tokenized, so the message shows the real
      // name.
      if (endTag) {
        // An element ending without beginning
        throw new ElementException("Element /" + element.name + " has no matching beginning tag", sec, offset);
      }

      // Add all attributes
      while (tokenizer.hasMoreTokens()) {
        element.attributes.put(tokenizer.nextName(), tokenizer.nextValue());
      }

      // Set offset to the position of the tokenizer
      offset = tokenizer.getPosition();
      // A '/' here is taken as "/>". The content is empty and postElement starts two characters
      // on.
      char c = sec.charAt(offset);
      if (c == '/') {
        // An XML element without subelements
        element.content = sec.subsection(offset, offset);
        element.postElement = sec.subsection(offset+2);
        element.postIndex = offset+2;
        return element;
      } else if (c != '>') {
        // Element is not closed properly
        throw new ElementException("Begin tag for element " + element.name + " not closed", sec, offset);
      }
      // All ok, get content
      int contentStart = offset+1;

      // Look for ending until the end of documet
      while ((offset = sec.indexOf('<', offset)) != -1) {
        // A nested opening tag with the same name is parsed recursively and skipped, so its end
        // tag cannot close the outer element. postIndex is relative to the same section, and the
        // -1 balances the offset++ below.
        if (sec.startsWith(name, offset+1) &&
            (startsWith || !Character.isJavaIdentifierPart(sec.charAt(offset+1+name.length())))) {
          // Get subelement recursively
          Element subElem = getNextElement(new String[] {name}, sec, offset, startsWith);
          // Set the offset to the end of the subelement
          offset = subElem.getPostIndex() - 1;
        } else if (sec.startsWith("/"+name, offset+1) &&
            (startsWith || !Character.isJavaIdentifierPart(sec.charAt(offset+2+name.length())))) {
          // A matching end is found
          // Set content
          element.content = sec.subsection(contentStart, offset);
          // Find end
          offset = sec.indexOf('>', offset);
          // The error offset points at the '<' of the opening tag, not at the end tag.
          if (offset == -1) {
            // Error, element is malformed
            throw new ElementException("Element " + element.name + " has malformad ending tag", sec,
                element.preElement.length());
          }
          // The postElement is now exactly what's after the '>'
          element.postElement = sec.subsection(offset+1);
          element.postIndex = offset+1;
          return element;
        }
        offset++;
      }
      // No matching end
      throw new ElementException("Element " + element.name + " has no matching ending tag", sec,
                                 element.preElement.length());
    }
    // No more elements
    return null;
  }


  /**
   * Get an element with a specific name
   *
   * @see  #getNextElement(String[], Section, boolean)
   */
  public static Element getElementByName(String name, String doc, boolean startsWith) throws ElementException {
    return getElementByName(name, new Section(doc), startsWith);
  }


  /**
   * Get an element with a specific name
   *
   * @see  #getNextElement(String[], Section, int, boolean)
   */
  public static Element getElementByName(String name, Section sec, boolean startsWith) throws ElementException {
    return getNextElement(new String[] {name}, sec, startsWith);
  }

  /**
   * Get a String with the conent for an Element with a specific name
   *
   * @param  name   Name of the element
   *
   * @param  doc    Document to search in
   *
   * @return  Content of found element, or null of no element
   */
  public static String contentOfElement(String name, String doc) throws ElementException {
    Element el = getElementByName(name, doc, false);
    return el != null ? el.getContent().toString() : null;
  }

  /**
   * Get a scriptlet, starting with &lt;%
   *
   * @param  sec   Section to search in
   *
   * @return  Element containing a script, or null if there is none
   */
  public static Element getScriptlet(Section sec) throws ElementException {
    int offset = 0;
    while ((offset = sec.indexOf('<', offset)) != -1) {
      if (sec.charAt(offset+1) != '%') {
        offset++;
        continue;
      }
      // Got a tag
      Element el = new Element();
      el.name = "%";
      el.preElement = sec.subsection(0, offset);
      // Set offset to first char after '<%'
      int contentStart = offset+2;
      // Check if declaration or expression
      switch (sec.charAt(contentStart)) {
      // "<%!" marks a declaration and "<%=" an expression. The marker character is excluded from
      // the content.
      case '!':
        // Declaration
        el.definitionScriptlet = true;
        contentStart++;
        break;
      case '=':
        // Expression
        el.evalScriptlet = true;
        contentStart++;
        break;
      }
      // Find end of content
      for (offset=contentStart; (offset=sec.indexOf('%', offset)) != -1; offset++) {
        if (sec.charAt(offset+1) == '>') {
          // Got one, this is the end
          el.content = sec.subsection(contentStart, offset);
          el.postElement = sec.subsection(offset+2);
          return el;
        }
      }
      // Not ending found
      throw new ElementException("Scriptlet has no ending", sec);
    }
    return null;
  }

  /**
   * Finds the first "${" in the section. The content runs to the first '}', so braces do not nest:
   * "${a{b}c}" gives content "a{b" and postElement "c}".
   */
  public static Element getExpressionLanguage(Section sec) throws ElementException {
    int offset = 0;
    while ((offset = sec.indexOf('$', offset)) != -1) {
      if (sec.charAt(offset+1) != '{') {
        offset++;
        continue;
      }
      // Got one
      Element el = new Element();
      el.name = "$";
      el.preElement = sec.subsection(0, offset);
      // Set offset to first char after '{'
      int contentStart = offset+2;
      offset = contentStart;
      // For example, "x${y}z" gives '}' at 4, content "y" and postElement "z".
      offset = sec.indexOf('}', offset);
      if (offset == -1) {
        throw new ElementException("Expression has no ending brace", sec, offset);
      }
      // Got end
      el.content = sec.subsection(contentStart, offset);
      el.postElement = sec.subsection(offset+1);
      return el;
    }
    return null;
  }
}
