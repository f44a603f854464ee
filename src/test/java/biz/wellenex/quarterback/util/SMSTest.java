package biz.wellenex.quarterback.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SMSTest {

    /** The two PDUs of SMSDemo. */
    static final String SUBMIT = "0791947107160000110C0B811054214365F70000FF23C8309BFD06B5C3F274D81D0691C373507A4E0795D3EE32885E9ED341F3F61C";
    static final String DELIVER = "0791947107160000040C919471473295310000502122916070407CC4B47CCD02ADC36EF79C0E22D641E2349D5E0611CB693788581EAF41F6771BC42ED3F5F4B21BD40CB341ED345D2C4FBBCF65F70F440C83D2733AC8FD1EA341E5B4BB0C5A86E5F432C8FE7683DA6939882C4FBB5D2062D8BD2E8740C1313ADD5604DDF4FB5B4E07A5E774903208";

    @Test
    public void submitIsParsedAndWrittenBack() {
        SMS sms = new SMS(SUBMIT);
        assertEquals(SMS.SUBMIT, sms.getType());
        assertEquals("491770610000", sms.getSMSC());
        assertEquals("01451234567", sms.getAddress());
        assertEquals("Hallo mariana das ist eine test sms", sms.getText());
        assertEquals(SUBMIT, sms.toPDU());
    }

    @Test
    public void deliverIsParsedAndWrittenBack() {
        SMS sms = new SMS(DELIVER);
        assertEquals(SMS.DELIVER, sms.getType());
        assertEquals("491774235913", sms.getAddress());
        assertEquals("05-12-22 19:06:07", sms.getTimestamp());
        assertTrue(sms.getText(), sms.getText().startsWith("Dirk, kannst Du bitte"));
        assertTrue(sms.getText(), sms.getText().endsWith("Achim\nAntwort ist JA"));
        assertEquals(DELIVER, sms.toPDU());
    }

    @Test(expected = IllegalArgumentException.class)
    public void statusReportIsRefused() {
        new SMS("00020000");
    }
}
