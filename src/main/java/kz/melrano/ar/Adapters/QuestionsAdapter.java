/*
 * RecyclerView adapter over Realm Questions results that shows one title row per question and
 * supplies no header or footer views. onBindViewHolder converts the adapter position to a body
 * index, sets the title, and hides the divider on the last row. Tapping a row posts an
 * OnFragmentInteractionEvent carrying the question ID on the app bus, targeted at
 * QuestionFragment's tag.
 */
package kz.melrano.ar.Adapters;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.RealmResults;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import kz.melrano.ar.Fragments.QuestionFragment;
import kz.melrano.ar.Helpers.HFRealmRecyclerViewAdapter;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.Questions;
import kz.melrano.ar.R;

public class QuestionsAdapter extends HFRealmRecyclerViewAdapter<Questions> {

	private WeakHashMap<String, String> userAvatarsMap;
	private long currentTimeInMillis = 0;


	public QuestionsAdapter(RealmResults<Questions> data) {
		super(data, false, false);
		currentTimeInMillis = System.currentTimeMillis();
		userAvatarsMap = new WeakHashMap<>();
	}

	@Override
	protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
		// Inflates using the AppConfigurator instance as the context rather than the inflater
		// passed in.
		return new QuestionsViewHolder(LayoutInflater
				.from(AppConfigurator.getInstance()).inflate(R.layout.question_item, parent, false));
	}

	@Override
	protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof QuestionsViewHolder && isBodyDataValid()) {
			// Shifts the position past a header row so it indexes the body data.
			if (hasHeader())
				position--;

			final Questions questionItem = this.getBodyData().get(position);

			if (questionItem != null && questionItem.isValid()) {
				QuestionsViewHolder questionsViewHolder = (QuestionsViewHolder)holder;
				String title = questionItem.getTitle();

				questionsViewHolder.questionsItemTitle.setText(title);

				// Compared against getItemCount, so only the final row loses its divider.
				if (position == getItemCount() - 1) {
					questionsViewHolder.questionsDivider.setVisibility(View.GONE);
				}
				else {
					questionsViewHolder.questionsDivider.setVisibility(View.VISIBLE);
				}

				questionsViewHolder.questionsItemLayoutRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked at tap time because the Realm object may have become invalid
						// since binding.
						if (questionItem.isValid())
							openQuestionsDetails(questionItem.getQuestionsId());
					}
				});
			}
		}
	}

	/**
	 * The receiving fragment reads the ID under the key "questionID".
	 */
	private void openQuestionsDetails(int questionID) {
		Bundle args = new Bundle();
		args.putInt("questionID", questionID);
		Set<String> targetIDs = new HashSet<>();
		targetIDs.add(QuestionFragment.getTAG());
		final OnFragmentInteractionEvent onFragmentInteractionEvent = new OnFragmentInteractionEvent(false, targetIDs, args);
		AppConfigurator.getInstance().getBus().post(onFragmentInteractionEvent);
	}

	/**
	 * Looks up the title, divider and root views once when the holder is created, so binding does
	 * no findViewById calls.
	 */
	protected class QuestionsViewHolder extends RecyclerView.ViewHolder {

		private AppCompatTextView questionsItemTitle;
		private View questionsDivider;
		private LinearLayoutCompat questionsItemLayoutRoot;

		public QuestionsViewHolder(View itemView) {
			super(itemView);
			questionsItemTitle = (AppCompatTextView)itemView.findViewById(R.id.questionItemTitle);
			questionsDivider = itemView.findViewById(R.id.questionsDivider);
			questionsItemLayoutRoot = (LinearLayoutCompat) itemView.findViewById(R.id.questionItemRoot);
		}
	}
}
