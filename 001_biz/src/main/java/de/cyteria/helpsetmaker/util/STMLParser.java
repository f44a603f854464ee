/*
 * Builds a Document entity tree from the tokens a LexicalScanner produces. parseDocument keeps a
 * stack of scanners and sends every token of the top one through handleToken, which calls a
 * handler that appends entities at currententity and moves that cursor down into new containers or
 * up to their fathers. Nested text, such as headline or link text, is parsed by subScan: it pushes
 * a scanner on the same entity and makes that entity the base that jumpToBase and ensureParagraph
 * respect. When that scanner ends, parseDocument resumes at the base's father. Deferred jumps
 * (jumptobase) and pending anchors carry state from one token to the next.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.util.RB;

import de.cyteria.helpsetmaker.util.entities.Anchor;
import de.cyteria.helpsetmaker.util.entities.AnyList;
import de.cyteria.helpsetmaker.util.entities.Arrow;
import de.cyteria.helpsetmaker.util.entities.Bold;
import de.cyteria.helpsetmaker.util.entities.Division;
import de.cyteria.helpsetmaker.util.entities.Document;
import de.cyteria.helpsetmaker.util.entities.Entity;
import de.cyteria.helpsetmaker.util.entities.ExternalLink;
import de.cyteria.helpsetmaker.util.entities.Headline;
import de.cyteria.helpsetmaker.util.entities.HorizontalLine;
import de.cyteria.helpsetmaker.util.entities.Image;
import de.cyteria.helpsetmaker.util.entities.InlineImage;
import de.cyteria.helpsetmaker.util.entities.Italic;
import de.cyteria.helpsetmaker.util.entities.LineBreak;
import de.cyteria.helpsetmaker.util.entities.Link;
import de.cyteria.helpsetmaker.util.entities.ListElem;
import de.cyteria.helpsetmaker.util.entities.Macro;
import de.cyteria.helpsetmaker.util.entities.MacroCall;
import de.cyteria.helpsetmaker.util.entities.MacroCallParam;
import de.cyteria.helpsetmaker.util.entities.MacroParagraph;
import de.cyteria.helpsetmaker.util.entities.MacroParam;
import de.cyteria.helpsetmaker.util.entities.NonBreakableSpace;
import de.cyteria.helpsetmaker.util.entities.Paragraph;
import de.cyteria.helpsetmaker.util.entities.Quotation;
import de.cyteria.helpsetmaker.util.entities.Remark;
import de.cyteria.helpsetmaker.util.entities.Table;
import de.cyteria.helpsetmaker.util.entities.TableCell;
import de.cyteria.helpsetmaker.util.entities.TableRow;
import de.cyteria.helpsetmaker.util.entities.Teletype;
import de.cyteria.helpsetmaker.util.entities.Text;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;

public class STMLParser {

  /**
   * Insertion cursor of the tree: handlers that open a container assign it the value returned by
   * addElement, and handlers that close one move it to getFather.
   */
  private Entity currententity = null;
  /**
   * Entity that the active sub-scan started on, or null while the outer input is scanned;
   * jumpToBase never climbs past it, and while it is set ensureParagraph adds no paragraphs.
   */
  private Entity currentbaseentity = null;
  private Document document = null;
  /**
   * Set by token 260 to postpone jumpToBase until the next content token; ensureParagraph,
   * handleImage and handleMacroCallStart consume it, and list, table and 250 tokens clear it.
   */
  private boolean jumptobase = false;
  /**
   * Anchor from token 235 that waits until some entity accepts it in handleToken.
   */
  private Anchor currentanchor = null;
  private ResourceBundle rb;
  /**
   * LexicalScanner stack; the top scanner supplies the tokens and subScan pushes above it.
   */
  private Stack scanners;

  public STMLParser() {
    // Bundle used only for the illegal-label message in handleToken.
    rb = RB.getBundle(this);
    scanners = new Stack();
  }

  /**
   * Beendet die aktuelle Überschrift und die evtl. aktuelle Liste.
   */
  private void handleHeadline(LexicalToken tok) {
    jumpToBase();
    Headline h = new Headline();
    // Token types 211 to 213 give sizes "1" to "3" and anything else "4"; for example 212 yields
    // "2" and 214 yields "4".
    h.setAttr("SIZE", tok.getType() == 211
	? "1" : tok.getType() == 212
	    ? "2" : tok.getType() == 213
		? "3" : "4");
    currententity = currententity.addElement(h);
    // The headline text is scanned with the headline as base, so its inline markup stays inside
    // it; the headline is left when that sub-scanner is popped.
    subScan(tok.getValue());
  }

  private void jumpToBase() {
    // Climbs fathers until the cursor is a block container or the current base entity, which
    // closes any open paragraph, list, list element or inline style. Because the root is a
    // Document, the loop stops there at the latest.
    while(((currententity instanceof Document) ||
	   (currententity instanceof Division) ||
	   (currententity instanceof Table) ||
	   (currententity instanceof TableCell) ||
	   (currententity instanceof Macro) ||
	   (currententity instanceof MacroCall) ||
	   (currententity instanceof MacroCallParam)) == false &&
	  (currentbaseentity == null ||
	   currentbaseentity != currententity))
	currententity = currententity.getFather();
  }

  private void handleImage(Map imageparams) {
    if(jumptobase)
    {
      jumpToBase();
      jumptobase = false;
    }
    // Leaves every enclosing paragraph so the block image sits beside paragraphs, not inside them.
    while(currententity instanceof Paragraph)
      currententity = currententity.getFather();
    Entity image = new Image(imageparams);
    currententity.addElement(image);
    // Both image kinds are registered with the document as well as placed in the tree.
    document.addImage(image);
  }

  private void handleInlineImage(Map imageparams) {
    ensureParagraph();
    Entity image = new InlineImage(imageparams);
    currententity.addElement(image);
    document.addImage(image);
  }

  private void ensureParagraph() {
    if(jumptobase)
    {
      jumpToBase();
      jumptobase = false;
    }
    // A new Paragraph is opened only outside paragraphs and macro contexts and only during the
    // outer scan; during a sub-scan text goes straight into the base entity.
    if ((currententity instanceof Paragraph) == false &&
	(currententity instanceof Macro) == false &&
	(currententity instanceof MacroCall) == false &&
	(currententity instanceof MacroCallParam) == false &&
	currentbaseentity == null) {
	  currententity = currententity.addElement(new Paragraph());
	}
  }

  private void handleText(String text) {
    ensureParagraph();
    currententity.addElement(new Text(text));
  }

  private void handleQuotation(boolean single, boolean opening) {
    ensureParagraph();
    currententity.addElement(new Quotation(single, opening));
  }

  private void handleArrow(int arrowtype) {
    ensureParagraph();
    currententity.addElement(new Arrow(arrowtype));
  }

  private void handleBold() {
    // The same token opens and closes the style, and it closes only when the cursor is that Bold
    // itself; for bold, italic, bold the second bold token finds an Italic and opens a nested
    // Bold.
    if(currententity instanceof Bold)
      currententity = currententity.getFather();
    else {
      ensureParagraph();
      currententity = currententity.addElement(new Bold());
    }
  }

  private void handleItalic() {
    if(currententity instanceof Italic)
      currententity = currententity.getFather();
    else {
      ensureParagraph();
      currententity = currententity.addElement(new Italic());
    }
  }

  private void handleTeletype() {
    if(currententity instanceof Teletype)
      currententity = currententity.getFather();
    else {
      ensureParagraph();
      currententity = currententity.addElement(new Teletype());
    }
  }

  private void handleDivisionBegin(String classname) {
    jumpToBase();
    currententity =
      currententity.addElement(new Division(classname));
  }

  private void handleDivisionEnd() {
    // Closing pops only when a Division is reached after jumpToBase; a stray end token leaves the
    // cursor at whatever container it reached.
    jumpToBase();
    if(currententity instanceof Division)
      currententity = currententity.getFather();
  }

  private void handleTableBegin(Map parameters) {
    jumpToBase();
    currententity = currententity.addElement(new Table(parameters));
  }

  private void handleTableEnd() {
    jumpToBase();
    if(currententity instanceof Table)
      currententity = currententity.getFather();
  }

  private void handleTableColumn(Map parameters) {
    jumptobase = false;
    // meAndAncestors starts at the cursor, so an open cell is walked up to its TableRow and the
    // next cell joins the same row. If neither a Table nor a TableRow is found, the cursor stays
    // at the last entity returned and no cell is added.
    Iterator it = currententity.meAndAncestors();
    while(it.hasNext()) {
      currententity = (Entity)it.next();
      if((currententity instanceof Table) || (currententity instanceof TableRow))
        break;
    }
    if(currententity instanceof Table)
      currententity = currententity.addElement(
	new TableRow(!((Table)currententity).hasElements() &&
	    !Boolean.valueOf(currententity.getAttr("NOHEADER")).booleanValue()));
    if(currententity instanceof TableRow)
      currententity = currententity.addElement(
	new TableCell(
	  Boolean.valueOf(currententity.getAttr("HEADERROW")).booleanValue(),
	  parameters));
  }

  private void handleTableRowEnd() {
    jumptobase = false;
    // Moves the cursor to the enclosing Table, so the next column token begins a new row.
    Iterator it = currententity.meAndAncestors();
    while(it.hasNext()) {
      currententity = (Entity)it.next();
      if(currententity instanceof Table)
        break;
    }
  }

  private void handleMacroBegin(List parameters) {
    jumpToBase();
    // Macro definitions always hang directly under the Document root, whatever the cursor's depth,
    // and are also registered with the document.
    while(!(currententity instanceof Document))
      currententity = currententity.getFather();
    Macro m = new Macro(parameters);
    document.addMacro(m);
    currententity = currententity.addElement(m);
  }

  private void handleMacroEnd() {
    jumpToBase();
    if(currententity instanceof Macro)
      currententity = currententity.getFather();
  }

  private void handleMacroParam(Map params) {
    ensureParagraph();
    // Inserts a placeholder that carries only the NAME parameter.
    currententity.addElement(new MacroParam((String)params.get("NAME")));
  }

  private void handleMacroCallStart() {
    if(jumptobase)
    {
      jumpToBase();
      jumptobase = false;
    }
    boolean paragraphfound = false;
    // Looks upward for a Paragraph, but a ListElem met first ends the search; in both that case
    // and when no paragraph exists, the call is wrapped in a MacroParagraph.
    Iterator it = currententity.meAndAncestors();
    while(it.hasNext()) {
      Entity entity = (Entity)it.next();
      if(entity instanceof ListElem)
        break;
      else if(entity instanceof Paragraph) {
        paragraphfound = true;
        break;
      }
    }
    if(paragraphfound == false)
      currententity = currententity.addElement(new MacroParagraph());
    currententity = currententity.addElement(new MacroCall());
  }

  private void handleMacroCallEnd() {
    jumpToBase();
    // Closes an open parameter first, so the call itself can then be closed.
    if(currententity instanceof MacroCallParam)
      currententity = currententity.getFather();
    if(currententity instanceof MacroCall)
      currententity = currententity.getFather();
  }

  private void handleParamSep() {
    // Kept so that a separator outside any macro call can restore the cursor that jumpToBase may
    // have moved.
    Entity oldentity = currententity;
    jumpToBase();
    if(currententity instanceof MacroCallParam)
      currententity = currententity.getFather();
    // Inside a call each separator closes the current parameter and opens the next one.
    if(currententity instanceof MacroCall)
      currententity = currententity.addElement(new MacroCallParam());
    else {
      currententity = oldentity;
      // Outside a call the separator is kept as a literal "|" text.
      currententity.addElement(new Text("|"));
    }
  }

  private void handleListToken(boolean numbered, int type) {
    jumptobase = false;
    Entity enclosinglist = null;
    // The type is the token code and doubles as the list ID; the search stops at a Division, so
    // lists never continue across one. Two 400 tokens in a row: the second finds list 400 above
    // its ListElem and adds a sibling element instead of a new list.
    Iterator it = currententity.ancestors();
    while(it.hasNext()) {
      Entity x = (Entity)it.next();
      if(x instanceof Division)
        break;
      if((x instanceof AnyList) && (((AnyList)x).getListID() == type)) {
        enclosinglist = x;
        break;
      }
    }
    currententity = enclosinglist == null
      ? currententity.addElement(new AnyList(numbered, type))
      : enclosinglist;
    currententity = currententity.addElement(new ListElem());
  }

  private void handleListContinueToken(int listtype) {
    jumptobase = false;
    // Ends as the entity directly below the matching list on the cursor's path; with no matching
    // list it ends as the topmost ancestor.
    Entity listpart = currententity;
    Iterator it = currententity.ancestors();
    while(it.hasNext()) {
      Entity x = (Entity)it.next();
      if((x instanceof AnyList) && (((AnyList)x).getListID() == listtype))
        break;
      listpart = x;
    }
    // Continuation goes back into that list element; otherwise the cursor drops to the document
    // root.
    if(listpart instanceof ListElem)
      currententity = listpart;
    else
      currententity = document;
  }

  private void handleLink(Map params) {
    ensureParagraph();
    Entity link = new Link((String)params.get("REF"));
    // The Link becomes the cursor so the scanned TEXT becomes its content.
    currententity = currententity.addElement(link);
    document.addLink(link);
    String content = (String)params.get("TEXT");
    // With no TEXT the REF itself is shown; with neither, the link is closed empty at once.
    if(content == null || content.length() == 0)
      content = (String)params.get("REF");
    if(content == null || content.length() == 0) {
      currententity = currententity.getFather();
    }
    else {
      subScan(content);
    }
  }

  private void handleExternalLink(Map params) {
    ensureParagraph();
    String content = (String)params.get("TEXT");
    // The boolean tells whether separate link text was given.
    currententity = currententity.addElement(new ExternalLink((String)params.get("URL"), content != null && content.length() > 0));
    if(content == null || content.length() == 0)
      currententity.addElement(new Text((String)params.get("URL")));
    else {
      subScan(content);
    }
    if(content == null || content.length() == 0) {
      currententity = currententity.getFather();
    }
  }

  private void handleRemark(String text) {
    Remark r = new Remark();
    r.setAttr("TEXT", text);
    currententity.addElement(r);
  }

  private void subScan(String s) {
    try {
      // The new scanner becomes the top of the stack, so parseDocument reads the whole string
      // before continuing with the enclosing input.
      scanners.push(new LexicalScanner(currententity, new StringReader(s)));
      currentbaseentity = currententity;
    } catch (IOException ioe) {
      //Wird nicht geworfen
    }
  }

  private void handleNonBreakableSpace() {
    //Wenn der vorhergehende Eintrag eine Space ist, wird dessen Zähler
    //erhöht. Sonst wird ein neuer Eintrag gemacht, der evtl. am
    //Zeilenanfang steht.
    Entity lastelem = currententity.getLastElement();
    // A space counts as leading when there is no previous element or that element is a LineBreak;
    // for example three spaces after text give one entity enlarged twice.
    if(lastelem != null && (lastelem instanceof LineBreak == false))
    {
      if(lastelem instanceof NonBreakableSpace)
        ((NonBreakableSpace)lastelem).addToSize(1);
      else
        currententity.addElement(new NonBreakableSpace(false));
    }
    else
      currententity.addElement(new NonBreakableSpace(true));
  }

  private void handleToken(LexicalToken tok) {

    // Token types without a case are ignored; 270, which ends a scanner, is handled by
    // parseDocument.
    switch(tok.getType()) {
      case 100:
                        handleText(tok.getValue());
                        break;
      case 110:
                        handleBold();
                        break;
      case 120:
                        handleItalic();
                        break;
      case 130:
                        handleTeletype();
                        break;
      case 140:
                        handleQuotation(false, true);
                        break;
      case 142:
                        handleQuotation(true, true);
                        break;
      case 150:
                        handleQuotation(false, false);
                        break;
      case 152:
                        handleQuotation(true, false);
                        break;
      case 200:
                        document.setAttr("TITLE", tok.getValue());
                        break;
      case 201:
                        document.setAttr("AUTHOR", tok.getValue());
                        break;
      case 205:
                        // A label containing "|" is rejected and a localized error paragraph is
                        // inserted at the cursor instead.
                        if(tok.getValue().indexOf("|") > -1) {
                          currententity.addElement(new Text("<p><em>" + RB.getString(rb, "error.illegallabel") + "</em></p>"));
                        }
                        else
                          document.setAttr("LABEL", tok.getValue());
                        break;
      case 206:
			document.setAttr("OPTIONS", tok.getValue());
			break;
      case 211:
                        //Beendet die Liste oder Überschrift und fängt neue Überschrift an
      case 212:
      case 213:
      case 214:
                        handleHeadline(tok);
                        break;
      case 219:
                        jumpToBase();
                        currententity.addElement(new HorizontalLine());
                        break;
      case 220:
                        handleImage(tok.getValues());
                        break;
      case 224:
                        handleInlineImage(tok.getValues());
                        break;
      case 230:
                        handleLink(tok.getValues());
						break;
      case 234:
                        handleExternalLink(tok.getValues());
						break;
      case 235:
                        currentanchor = new Anchor(tok.getValue());
                        break;
      case 240:
                        // Added without ensureParagraph, so this text lands at the cursor as it
                        // stands.
                        currententity.addElement(new Text(tok.getValue()));
                        break;
      case 250:
                        jumptobase = false;
                        // Closes only one paragraph level at once and cancels a pending deferred
                        // jump.
                        if(currententity instanceof Paragraph)
                          currententity = currententity.getFather();
                        break;
      case 255:
                        handleParamSep();
                        break;
      case 260:
                        jumptobase = true;
                        // Closes all paragraphs now and postpones the rest of the climb to the
                        // next content token.
                        while(currententity instanceof Paragraph)
                          currententity = currententity.getFather();
                        break;
      case 263:
                        currententity.addElement(new LineBreak());
                        break;
      case 264:
                        handleNonBreakableSpace();
                        break;
      case 280:
      case 281:
      case 282:
      case 283:
                        handleArrow(tok.getType());
                        break;
      case 400:
      case 420:
      case 440:
      case 460:
                        handleListToken(false, tok.getType());
                        break;
      case 600:
      case 620:
      case 640:
      case 660:
                        handleListToken(true, tok.getType());
                        break;
      case 410:
                        handleListContinueToken(400);
                        break;
      case 430:
                        handleListContinueToken(420);
                        break;
      case 450:
                        handleListContinueToken(440);
                        break;
      case 470:
                        handleListContinueToken(460);
                        break;
      case 610:
                        handleListContinueToken(600);
                        break;
      case 630:
                        handleListContinueToken(620);
                        break;
      case 650:
                        handleListContinueToken(640);
                        break;
      case 670:
                        handleListContinueToken(660);
                        break;
      case 800:
                        handleDivisionBegin(tok.getValue());
                        break;
      case 810:
                        handleDivisionEnd();
                        break;
      case 900:
                        handleRemark(tok.getValue());
                        break;
      case 1000:
                        handleTableBegin(tok.getValues());
                        break;
      case 1010:
                        handleTableEnd();
                        break;
      case 1020:
                        handleTableRowEnd();
                        break;
      case 1030:
                        handleTableColumn(tok.getValues());
                        break;
      case 1100:
                        handleMacroBegin(tok.getValueList());
                        break;
      case 1110:
                        handleMacroEnd();
                        break;
      case 1120:
                        handleMacroCallStart();
                        break;
      case 1130:
                        handleMacroCallEnd();
                        break;
      case 1140:
                        handleMacroParam(tok.getValues());
                        break;
    }
    // A pending anchor is offered to the cursor after each token except links; it stays pending
    // while addAnchor returns false. After token 235 the offer happens in the same call.
    if(currentanchor != null && tok.getType() != 230 &&
        currententity.addAnchor(currentanchor)) {
      document.addAnchor(currentanchor.getAttr("LINK"));
      currentanchor = null;
    }
  }

  public Document parseDocument(Reader globalmacros, Reader input) throws IOException {
    document = new Document();
    currententity = document;
    // Global macros are read first, as one stream with the input, so their definitions come before
    // the document.
    Reader realinput = globalmacros == null
      ? input
      : new ConcatenatingReader(new Reader[] { globalmacros, input });
    scanners.push(new LexicalScanner(realinput));
    while(scanners.empty() == false) {
      LexicalToken t = null;
      // 270 marks the end of the current scanner's input
      do {
	// A subScan inside handleToken pushes a new scanner, so the next peek already reads from it.
	t = ((LexicalScanner)scanners.peek()).getNextToken();
	handleToken(t);
      } while(t.getType() != 270);
      // A popped sub-scanner puts the cursor on its base's father, which closes the headline or
      // link, and restores the base of the scanner below; the outer scanner yields no base entity
      // here, so the loop ends when the stack is empty.
      currentbaseentity = ((LexicalScanner)scanners.pop()).getBaseEntity();
      if(currentbaseentity != null) {
        currententity = currentbaseentity.getFather();
        currentbaseentity = ((LexicalScanner)scanners.peek()).getBaseEntity();
      }
    }
    return document;
  }

  private static class ConcatenatingReader extends Reader {
    private Reader[] readers;
    private int curridx;

    public ConcatenatingReader(Reader[] inputs) {
        readers = inputs;
        curridx = 0;
    }

    @Override
    public void close() throws IOException {
        // Readers before curridx were already closed by read when they ran dry.
        for(int i = curridx; i < readers.length; ++i)
            readers[i].close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if(curridx >= readers.length)
            return -1;
        int curroff = off;
        int currlen = len;
        int readsum = 0;
        // Fills the buffer across reader boundaries; for len 10, a first reader giving 4 and then
        // -1, and a second giving 6, the call returns 10.
        while(currlen > 0 && curridx < readers.length) {
            int subsum = readers[curridx].read(cbuf, curroff, currlen);
            if(subsum < 0) {
                readers[curridx].close();
                ++curridx;
                continue;
            }
            curroff += subsum;
            currlen -= subsum;
            readsum += subsum;
        }
        // -1 is returned only when nothing was read and every reader is exhausted.
        return (readsum == 0 && curridx >= readers.length) ? -1 : readsum;
    }

  }
}
