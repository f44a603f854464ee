/*
 * Parses a fixed hex PDU string into an SMS object and prints it. It then encodes the object back
 * with toPDU and prints both strings one under the other, so the round trip can be compared.
 */
package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.util.SMS;

public class SMSDemo
{


public static void main (String [] args)
throws Throwable
{
    String pdustring ;

    pdustring = "0791947107160000110C0B811054214365F70000FF23C8309BFD06B5C3F274D81D0691C373507A4E0795D3EE32885E9ED341F3F61C" ;

    // Overwrites the previous assignment, so only this PDU is parsed.
    pdustring = "0791947107160000040C919471473295310000502122916070407CC4B47CCD02ADC36EF79C0E22D641E2349D5E0611CB693788581EAF41F6771BC42ED3F5F4B21BD40CB341ED345D2C4FBBCF65F70F440C83D2733AC8FD1EA341E5B4BB0C5A86E5F432C8FE7683DA6939882C4FBB5D2062D8BD2E8740C1313ADD5604DDF4FB5B4E07A5E774903208" ;

    System.out.println ("PDU: " + pdustring) ;

    SMS sms = new SMS (pdustring) ;
    System.out.println ("Result: " + sms) ;

    String pduagain = sms.toPDU () ;
    System.out.println ("PDU:       " + pdustring) ;
    System.out.println ("PDU again: " + pduagain) ;
}


}
