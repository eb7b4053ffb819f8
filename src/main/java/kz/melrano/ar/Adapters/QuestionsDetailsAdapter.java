/*
 * Pager adapter that builds one scrolling page per Realm Questions item, showing its title and its
 * answer as HTML. The answer is shown in a transparent WebView with a FocusonWebView client and
 * JavaScript enabled. Pages are added at index 0 in instantiateItem and removed in destroyItem; no
 * per-position state is kept between the two.
 */
package kz.melrano.ar.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;

import io.realm.RealmResults;

import java.lang.ref.WeakReference;

import kz.melrano.ar.Helpers.FocusonWebView;
import kz.melrano.ar.Helpers.RealmPagerAdapter;
import kz.melrano.ar.Model.Questions;
import kz.melrano.ar.R;

public class QuestionsDetailsAdapter extends RealmPagerAdapter<Questions> {

	private WeakReference<Context> contextRef;
	private LayoutInflater inflater;

	private static String MyTag ="MyTag";

	public QuestionsDetailsAdapter(RealmResults<Questions> results, Context context) {
		super(results);
		this.contextRef = new WeakReference<>(context);
		this.inflater = LayoutInflater.from(this.contextRef.get());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Not attached on inflation, because the page is added to the container explicitly at
		// index 0 below.
		final ScrollView detailsContent = (ScrollView) inflater.inflate(R.layout.detail_questions, container, false);
		final Questions questionsDetailsItem = this.getItem(position);
		// A null or invalid item still yields the empty inflated layout, which is returned so the
		// pager has an object for the position.
		if (questionsDetailsItem != null && questionsDetailsItem.isValid()) {

			AppCompatTextView questionsDetailsTitle = (AppCompatTextView) detailsContent.findViewById(R.id.questionsDetailsTitle);
			questionsDetailsTitle.setText(questionsDetailsItem.getTitle());

			WebView mainContent = (WebView) detailsContent.findViewById(R.id.questionDetailsContent);

			mainContent.setWebViewClient(new FocusonWebView(contextRef.get()));

			// The answer string is loaded as HTML with no base URL.
			mainContent.loadDataWithBaseURL(null, questionsDetailsItem.getAnswer(), "text/html", "UTF-8", null);
			mainContent.setBackgroundColor(Color.TRANSPARENT);

			final WebSettings webSettings = mainContent.getSettings();
			if (webSettings != null)
				webSettings.setJavaScriptEnabled(true);

		}
		container.addView(detailsContent, 0);
		return detailsContent;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Detaches the page, then clears its scroll-container flag.
		container.removeView((ScrollView)object);
		((ScrollView)object).setScrollContainer(false);
	}
}
