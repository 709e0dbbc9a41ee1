/*
 * Clickable text span that keeps its owning AgreementLayout, a link URL and an index. Its click
 * and drawing behaviour are native methods from the library loaded in the static block.
 */
package com.mobile.auth.gatewayauth.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class ContractSpan extends ClickableSpan {
    final AgreementLayout owner;
    final String linkUrl;
    final int linkIndex;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    ContractSpan(AgreementLayout owner, String linkUrl, int linkIndex) {
        this.owner = owner;
        this.linkUrl = linkUrl;
        this.linkIndex = linkIndex;
    }

    @Override
    public final native void onClick(View widget);

    @Override
    public final native void updateDrawState(TextPaint ds);
}
