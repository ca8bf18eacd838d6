/*
 * Edits a length-limited text from keypad presses, where pressing the same key again cycles the
 * last character. Mode 10 types letters on keys 2 to 9, mode 11 appends digits 0 to 9, and mode 12
 * types letters on 2 to 9 and digits on 0 and 1, and reaches a key's digit after its letters.
 * lastKey, lastChar and repeatCount together mark the character still open for cycling.
 */
package app.media;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput {
  private StringBuffer text;
  private int          maxLength;
  /**
   * A repeat press of this key rewrites the last character instead of appending.
   */
  private int        lastKey;
  private int        repeatCount;
  private char         lastChar;
  private int          mode;

  public MultiTapInput(String initialText, int limit, int inputMode)
  {
    text = new StringBuffer(initialText);
    maxLength = limit;
    mode = inputMode;

    repeatCount = 0;
    lastChar = ' ';
  }
  /**
   * The stored text is left unchanged.
   */
  public String capitalize()
    {
      StringBuffer result = new StringBuffer(text.toString());

      if (result.length() > 0) {
        result.setCharAt(0,
                                    Character.toUpperCase(text.charAt(0)));
      }

      return result.toString();
    }

  // Returns 1 when the text is empty, 2 when it is confirmed with select, otherwise 0.
  public int onKey(int pressedKey)
    {
      int lastPos = text.length() - 1;

      switch (pressedKey) {
      case -7:
      case -8:
        // delete the last character
    	if (lastPos >= 0) {
          text.setLength(lastPos);
          lastKey = pressedKey;
          repeatCount = 0;
          return 0;
        }

        return 1;

      case -4:
        // finish the current character so the next key press starts a new one
    	  if (lastPos >= 0) {
          lastKey = pressedKey;
          repeatCount = 0;
        }

        return 0;

      // Confirms only non-empty text.
      case -5:
    	  if (lastPos < 0) {
    		  return 1;
    	  }
        
        return 2;
      }

      // In mode 11 a digit key appends its own character, since the KEY_NUM codes equal the digit
      // characters; keys outside a mode's set are ignored.
      if ((mode != 10 || pressedKey < Canvas.KEY_NUM2 || pressedKey > Canvas.KEY_NUM9)
              && (mode != 12 || pressedKey < Canvas.KEY_NUM0 || pressedKey > Canvas.KEY_NUM9)) 
      {
        if (mode == 11 && pressedKey >= Canvas.KEY_NUM0 && pressedKey <= Canvas.KEY_NUM9) 
        {
          if (text.length() < maxLength) 
          {
        	  text.append((char) pressedKey);
          }
        }
      }
      else 
      {
        // first character and number of letters on each key
        int baseChar = 65;
        int letterCount = 3;

        switch (pressedKey) 
        {
        case Canvas.KEY_NUM0:
          letterCount = 0;
          baseChar = 48;

          break;

        case Canvas.KEY_NUM1:
          letterCount = 0;
          baseChar = 49;

          break;

        case Canvas.KEY_NUM3:
          baseChar = 68;

          break;

        case Canvas.KEY_NUM4:
          baseChar = 71;

          break;

        case Canvas.KEY_NUM5:
          baseChar = 74;

          break;

        case Canvas.KEY_NUM6:
          baseChar = 77;

          break;

        case Canvas.KEY_NUM7:
          letterCount = 4;
          baseChar = 80;

          break;

        case Canvas.KEY_NUM8:
          baseChar = 84;

          break;

        case Canvas.KEY_NUM9:
          letterCount = 4;
          baseChar = 87;
        }

        // at the length limit only the last key may still change its letter; other keys are refused
        if (text.length() >= maxLength && lastKey != pressedKey) {
          return 0;
        }

        if (lastChar != baseChar) {
          // Switching to another key restarts the letter count.
          repeatCount = 0;
        }

        lastChar = (char) baseChar;
        repeatCount++;

        if (mode == 12 && letterCount == 0) 
        {
          if (text.length() < maxLength) {
        	  text.append((char) baseChar);
            lastKey = pressedKey;
            // Digits in mode 12 are closed at once, so the next press appends.
            repeatCount = 0;
          }
        } else if (lastPos >= 0 && lastKey == pressedKey) 
        {
          // E.g. three presses of key 2 give A, then B, then C; in mode 12 a fourth press gives 2
          // and resets repeatCount, so a fifth gives A again.
          char replacement = (char) (baseChar + (repeatCount - 1)
              % letterCount);

          if (mode == 10) {
            replacement = (char) (baseChar + (repeatCount - 1)
                % letterCount);
          } else if (mode == 12 && repeatCount - 1 == letterCount) {
            replacement = (char) pressedKey;
            repeatCount = 0;
          }

          text.setCharAt(lastPos, replacement);
        } else if (text.length() < maxLength) {
          text.append((char) baseChar);
          lastKey = pressedKey;
        }
      }

      return 0;
    }
}
