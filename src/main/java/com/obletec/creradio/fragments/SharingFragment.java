/*
 * Dialog with one button per sharing route for a URL. Each button builds an Intent, starts it and
 * dismisses the dialog. Two buttons open a web share page with the URL encoded into the query, one
 * sends the URL as plain text to a specific installed messaging app, and one opens an email draft
 * whose body links the title to the URL. Callers set url and title before showing the dialog. The
 * public static helpers build the Intents for sharing, email, SMS, opening a URL and dialing.
 */
package com.obletec.creradio.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.obletec.utils.Res;
import com.obletec.utils.Str;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SharingFragment extends DialogFragment {

	private String url, title;
	public void setUrl(String url) {
		this.url = url;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style must be set before the dialog is built with it.
		setStyle(DialogFragment.STYLE_NO_TITLE, Res.getStyleId(getActivity(),
				"com_obletec_utils_Dialog"));
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				Res.getLayoutId(getActivity(), "fragment_sharing"), null);

		View btn;
		
		btn = rootView.findViewById(Res.getId(getActivity(),
				"sharing_facebook"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onFacebook();
				dismiss();
			}
		});
		
		btn = rootView.findViewById(Res.getId(getActivity(),
				"sharing_vk"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onVK();
				dismiss();
			}
		});

		btn = rootView.findViewById(Res.getId(getActivity(),
				"sharing_whatsapp"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onWhatsapp();
				dismiss();
			}
		});
		// The button is hidden when the package is absent, and onWhatsapp checks again at click
		// time.
		if (!Res.isPackageInstalled(getActivity(), "com.whatsapp"))
			btn.setVisibility(View.GONE);
		
		btn = rootView.findViewById(Res.getId(getActivity(),
				"sharing_email"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onEmail();
				dismiss();
			}
		});

		btn = rootView.findViewById(Res.getId(getActivity(), "close"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void onFacebook() {
		try {
			String params = "href=" + URLEncoder.encode(url, "utf-8") +
					"&app_id=YOUR_FACEBOOK_APP_ID&display=page&redirect_uri=" + URLEncoder.encode("https://facebook.com", "utf-8");
			Intent shareIntent = SharingFragment.getOpenUrlIntent("https://www.facebook.com/dialog/share?" + params);
			startActivity(shareIntent);
		}
		catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch only satisfies the
			// checked exception.
			e.printStackTrace();
		}
	}

	private void onVK() {
		try {
			// The whole URL becomes the single url query parameter of the share page.
			Intent shareIntent = SharingFragment.getOpenUrlIntent("http://vkontakte.ru/share.php?url=" + URLEncoder.encode(url, "utf-8"));
			startActivity(shareIntent);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void onWhatsapp() {
		if (Res.isPackageInstalled(getActivity(), "com.whatsapp")) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			sendIntent.setType("text/plain");
			// Setting the package limits delivery to that app instead of showing a chooser.
			sendIntent.setPackage("com.whatsapp");
			startActivity(sendIntent);
		}
	}

	private void onEmail() {
		// getSendEmailIntent turns this HTML into styled text, so the title appears as a link to
		// the URL.
		String content = "<a href=\"" + url + "\">" + title + "</a>";
		// No recipient, no CC and no attachment, so the draft opens with an empty mailto address
		// and a fixed subject.
		Intent intent = SharingFragment.getSendEmailIntent(null, null, 
				"CRE Radio", 
				content, null);
		startActivity(intent);
	}

	public static Intent getShareIntent(String subject, CharSequence msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message is a CharSequence, so styled text can be passed as it is.
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		return intent;
	}

	public static Intent getSendEmailIntent(String email, String cc, String subject, String body, File attachment) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		// A null address gives a bare "mailto:" URI, which leaves the recipient for the user to
		// fill in.
		intent.setData(Uri.parse("mailto:" + (email != null ? email : "")));
		if (Str.isNotEmpty(cc))
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		// Each extra is added only when Str.isNotEmpty accepts the value.
		if (Str.isNotEmpty(subject))
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (Str.isNotEmpty(body))
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		if (attachment != null)
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		return intent;
	}

	public static Intent getSendSMSIntent(String msg) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setType("vnd.android-dir/mms-sms");
		// The text goes in the "sms_body" extra, the key messaging apps read for a prefilled body.
		sendIntent.putExtra("sms_body", msg);
		return sendIntent;
	}
	
	public static Intent getOpenUrlIntent(String webAddress) {
		Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress));
		return openIntent;
	}
	
	public static Intent getDialIntent(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		// The number is appended after "tel:" without encoding.
		intent.setData(Uri.parse("tel:" + phoneNumber));
		return intent;
	}
}
