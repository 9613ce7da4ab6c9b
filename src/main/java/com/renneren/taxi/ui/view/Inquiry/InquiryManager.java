/*
 * Posts the inquiry's string form to the save endpoint and calls the delegate with true only when
 * the response body is exactly "1"; a null or any other response gives false.
 */
package com.renneren.taxi.ui.view.Inquiry;

import com.renneren.entity.Inquiry;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;

public class InquiryManager {

    static void send(final Inquiry inquiry, final InquiryDelegate delegate) {
        Communicator.sendPostRequest(Strings.INQUIRY_SAVE, inquiry.toString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean result, String response) {
                if (response != null && response.equals("1"))
                    delegate.inquiryWasSent(true);
                else
                    delegate.inquiryWasSent(false);
            }
        });
    }

    public interface InquiryDelegate {
        void inquiryWasSent(boolean result);
    }

}
