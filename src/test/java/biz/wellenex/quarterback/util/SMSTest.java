/*
 * Decodes two SMS PDUs given as hex text, checks the fields and text SMS reads out of them, and
 * writes each back to a PDU that must equal the input exactly. A PDU of a type SMS does not handle
 * must be refused in the constructor.
 */
package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SMSTest {

    /** The two PDUs of SMSDemo. */
    static final String SUBMIT = "0791947107160000110C0B811054214365F70000FF23C8309BFD06B5C3F274D81D0691C373507A4E0795D3EE32885E9ED341F3F61C";
    static final String DELIVER = "0791947107160000040C919471473295310000502122916070407CC4B47CCD02ADC36EF79C0E22D641E2349D5E0611CB693788581EAF41F6771BC42ED3F5F4B21BD40CB341ED345D2C4FBBCF65F70F440C83D2733AC8FD1EA341E5B4BB0C5A86E5F432C8FE7683DA6939882C4FBB5D2062D8BD2E8740C1313ADD5604DDF4FB5B4E07A5E774903208";

    @Test
    public void submitIsDecodedAndWrittenBack() {
        SMS sms = new SMS(SUBMIT);
        assertEquals("SMS-SUBMIT SMSC=491770610000 to=01451234567 ref=12 pid=0 dcs=0"
            + " text=<Hallo mariana das ist eine test sms>", sms.toString());
        // The text written back has to match the input character for character, so every field and
        // the text encoding must survive the round trip unchanged.
        assertEquals(SUBMIT, sms.toPDU());
    }

    @Test
    public void deliverIsDecodedAndWrittenBack() {
        SMS sms = new SMS(DELIVER);
        // The expected text shows that a line break inside the message survives decoding.
        assertEquals("SMS-DELIVER SMSC=491770610000 from=491774235913 time=05-12-22 19:06:07 pid=0 dcs=0"
            + " text=<Dirk, kannst Du bitte Dein Deck vom letzten Mal mitbringen? Da ist noch eine Karte"
            + " von mir drin. Danke! Achim\nAntwort ist JA>", sms.toString());
        assertEquals(DELIVER, sms.toPDU());
    }

    @Test(expected = IllegalArgumentException.class)
    public void statusReportIsRefused() {
        // The constructor refuses this PDU with IllegalArgumentException.
        new SMS("00020000");
    }
}
