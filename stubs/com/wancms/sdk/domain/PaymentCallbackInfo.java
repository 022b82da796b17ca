// Stand-in for the Wancms game SDK (not on any registry): carries nothing this launcher reads.
package com.wancms.sdk.domain;

public class PaymentCallbackInfo {
}
