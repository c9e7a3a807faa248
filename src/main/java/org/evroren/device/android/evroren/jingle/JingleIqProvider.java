/*
 * Reads an incoming jingle element into a JingleIq, the reverse of JingleIq.getChildElementXML.
 * The parser is on the jingle start tag when parseIQ begins, so the attributes are read there. A
 * pull loop then walks every following event until the jingle end tag. Known children go to the
 * matching JingleIq setter, offer and offer-to-receive are consumed by their own inner loops, and
 * any other element is passed over without error.
 */
package org.evroren.device.android.evroren.jingle;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.xmlpull.v1.XmlPullParser;

public class JingleIqProvider implements IQProvider
{

    //
    // Interface: IQProvider
    //

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {

        JingleIq jingleIq = new JingleIq();
        boolean done = false;

        // action and sid values
        String action = parser.getAttributeValue("", "action");
        // Attributes are read before the first next() call because they belong to the current
        // start tag; a missing attribute gives null, and the field stays null.
        String sid = parser.getAttributeValue("", "sid");

        jingleIq.setAction(action);
        jingleIq.setSid(sid);

        String subelement;

        // decode metadata
        //
        while (!done) {
            int event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                subelement = parser.getName();

                // decode subelements common to all commands
                //
                if ("candidate".equals(subelement) ||
                    "id".equals(subelement)||
                    "label".equals(subelement)||
                    "sdp".equals(subelement) ||
                    "type".equals(subelement) ||
                    "version".equals(subelement)) {
                    // nextText consumes the text and the matching end tag, leaving the parser past
                    // this child; the text is stored under the element name.
                    String text = parser.nextText();
                    jingleIq.setElement(subelement, text);
                }

                // decode max-received-frame-size
                else if ("max-received-frame-size".equals(subelement)) {
                    String text = parser.nextText();

                    // An unparseable value falls back to Integer.MAX_VALUE, for example "abc"
                    // gives 2147483647; only an absent element leaves the field at zero.
                    int value = Integer.MAX_VALUE;
                    try {
                        value = Integer.parseInt(text);

                    } catch (Exception ex) {
                        // use the maximum frame size
                    }

                    jingleIq.setMaxReceivedFrameSize(value);
                }

                // decode max-received-frame-rate
                else if ("max-received-frame-rate".equals(subelement)) {
                    String text = parser.nextText();

                    int value = Integer.MAX_VALUE;
                    try {
                        value = Integer.parseInt(text);

                    } catch (Exception ex) {
                        // use the maximum frame rate
                    }

                    jingleIq.setMaxReceivedFrameRate(value);
                }

                // decode reason (note: no text)
                // <reason><failed-application/></reason>
                //
                else if ("reason".equals(subelement)) {
                    // Reason carries its value as a child tag name: for
                    // <reason><failed-application/></reason> the next event is the inner start
                    // tag, so getName returns failed-application. This relies on the inner tag
                    // being the very next event.
                    parser.next();
                    jingleIq.setElement(subelement, parser.getName());
                }

                // decode offer
                //
                else if ("offer".equals(subelement)) {
                    PeerConnectionService.Offer offer = new PeerConnectionService.Offer();

                    boolean done2 = false;

                    // The inner loop sets a flag for each recognised child and ignores all others;
                    // it stops only at the offer end tag, so nested end tags such as </audio> do
                    // not end it.
                    while (!done2) {

                        int event2 = parser.next();

                        if (event2 == XmlPullParser.START_TAG) {
                            subelement = parser.getName();

                            if ("audio".equals(subelement))
                                offer.audio = true;
                            else if ("video".equals(subelement))
                                offer.video = true;
                            else if ("text".equals(subelement))
                                offer.text = true;
                            else if ("files".equals(subelement))
                                offer.files = true;

                        } else if (event2 == XmlPullParser.END_TAG) {

                            if ("offer".equals(parser.getName())) {
                                // end the embedded "offer" scope
                                done2 = true;
                            }
                        }
                    }

                    jingleIq.setOffer(offer);
                }

                // decode offer-to-receive
                //
                else if (subelement.equals("offer-to-receive")) {
                    // Same scheme as offer, ending at the offer-to-receive end tag; flags that are
                    // not present stay as the no-argument constructor left them.
                    PeerConnectionService.OfferToReceive offerToReceive = new PeerConnectionService.OfferToReceive();

                    boolean done2 = false;
                    while (!done2) {

                        int event2 = parser.next();

                        if (event2 == XmlPullParser.START_TAG) {
                            subelement = parser.getName();

                            if ("audio".equals(subelement))
                                offerToReceive.audio = true;
                            else if ("video".equals(subelement))
                                offerToReceive.video = true;
                            else if ("text".equals(subelement))
                                offerToReceive.text = true;
                            else if ("files".equals(subelement))
                                offerToReceive.files = true;

                        } else if (event2 == XmlPullParser.END_TAG) {
                            if ("offer-to-receive".equals(parser.getName())) {
                                // end the embedded "offer-to-receive" scope
                                done2 = true;
                            }
                        }
                    }

                    jingleIq.setOfferToReceive(offerToReceive);
                }

            } else if (event == XmlPullParser.END_TAG) {
                // Only the jingle end tag stops the outer loop, and the end tags of children are
                // passed over; returning here leaves the parser on that end tag.
                if (parser.getName().equals("jingle")) {
                    // end the outermost "jingle" scope
                    done = true;
                }
            }
        }

        return jingleIq;
    }
}
