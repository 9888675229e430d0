/*
 * A chat input bar combining a text field, a send button and an options panel whose pager offers
 * smiley, emote-command and image content pages. bind must run before any user interaction,
 * because the touch, click and send handlers read the fragment, chatInfo, mode and targetId it
 * stores. The mode integer decides which pages exist, which request a message goes out as and
 * which permission gate applies. Text is built by getMessageCommand, which prefixes the chosen
 * emote command, while a picked image waits in pendingContent until send hands it to
 * UploadService. Upload progress reaches the view through EventBus events and a main-thread poller
 * that animates a percent bar, and release drops the host references when the view is done.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;

import app.adapters.IconGridAdapter;
import de.greenrobot.event.EventBus;
import app.chat.markup.MessageType;
import app.billing.AppConfig;
import app.billing.EmoticonData;
import app.billing.Logger;
import app.billing.RequestSender;
import app.billing.ServerActions;
import app.dialogs.ActiveFilterDialog;
import app.events.UploadFinishedEvent;
import app.events.UploadStateEvent;
import app.base.BaseFragment;
import app.model.PmPermissionData;
import app.request.NameIdRequest;
import app.request.SetModeRequest;
import app.util.ConnectionHelper;
import app.util.MediaCapture;
import app.util.ThumbnailLoader;
import app.util.UiHelper;

import java.util.ArrayList;

public class EnterMessageView extends LinearLayout {

	/**
	 * Callbacks to the host; bind installs one only when the bound fragment itself implements this
	 * interface.
	 */
	public interface EnterMessageListener {
		/**
		 * Fired when input starts to open: on finger release in the field, when the plus button
		 * opens the panel, from setText, and in focusInput once the input method reports back.
		 */
		void onPanelOpening();

		/**
		 * Fired 50 ms after hideOptions, showOptions or resetInput has applied the panel's new
		 * visibility.
		 */
		void onPanelSettled();
	}

	private EnterMessageListener listener;
	private Fragment fragment;
	private ConnectionHelper chatInfo;
	/**
	 * Set only in bind; read by the page count, the page mapping, the send routing, the freemium
	 * gates and postTypingState.
	 */
	private int mode;
	/**
	 * Receiver id for every send except mode 4; also copied into albumId, and in mode 2 photoId,
	 * of uploaded content.
	 */
	private int targetId;
	/**
	 * Horizontal scale factor, 0 to 1, that the percent bar was last animated to, so the next
	 * animation can start from it.
	 */
	private float lastPercent;
	/**
	 * Bit set read by isContentAllowed and isEmoteAllowed; copied from AppConfig in bind.
	 */
	private int featureFlags;
	/**
	 * Image picked from camera, gallery or album and waiting to be sent; while it is null the send
	 * button sends plain text.
	 */
	private ContentObject pendingContent;
	/**
	 * When true, the content page shows the not-allowed label instead of the picking controls.
	 */
	private boolean contentNotAllowed;
	private boolean emoteBlocked;
	private boolean pmBlocked;
	/**
	 * Created by updateUploadState when a matching upload is running; progressPoller reschedules
	 * itself on this handler.
	 */
	private Handler uploadHandler;
	/**
	 * Choices in the order of the emote list rows, so a row's index is its command; index 0 is
	 * TEXT, which adds no prefix.
	 */
	private final MessageType[] commandTypes = new MessageType[] { MessageType.TEXT, MessageType.SCREAM, MessageType.YODEL,
			MessageType.BLUBBER, MessageType.WHINE, MessageType.THINK, MessageType.MIMBLE, MessageType.EXULT, MessageType.SING,
			MessageType.YAWN, MessageType.LAUGH, MessageType.GRIN, MessageType.ASK };
	private int commandIndex = 0;
	private final View warningView;
	private final EditTextCallbackView editField;
	private final View percentBar;
	private final View sendButton;
	private final ImageView plusButton;
	private final View optionsView;
	private final ViewPager pager;
	private final CheckableImageButton emoteButton;
	private final CheckableImageButton contentButton;
	private final CheckableImageButton smileyButton;
	private final View smileyIndicator;
	private final View emoteIndicator;
	private final View emoteView;
	private final View contentView;
	private final View contentIndicator;
	/**
	 * Set to null by release, which is why loadAlbumPreview checks it before loading.
	 */
	private ThumbnailLoader thumbnailLoader = new ThumbnailLoader();

	/**
	 * Inflates the layout into this view and wires all listeners; the handlers only work once bind
	 * has supplied the fragment, connection and mode.
	 */
	public EnterMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_entermessage, this);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(VERTICAL);

		warningView = findViewById(R.id.entermessage_warning);
		editField = findViewById(R.id.entermessage_editField);
		percentBar = findViewById(R.id.entermessage_percent);
		sendButton = findViewById(R.id.entermessage_sendButton);
		plusButton = findViewById(R.id.entermessage_plusButton);
		optionsView = findViewById(R.id.entermessage_options);
		pager = findViewById(R.id.entermessage_pager);
		emoteButton = findViewById(R.id.entermessage_ibEmote);
		contentButton = findViewById(R.id.entermessage_ibContent);
		smileyButton = findViewById(R.id.entermessage_ibSmiley);
		smileyIndicator = findViewById(R.id.entermessage_ibSmiley_on);
		emoteIndicator = findViewById(R.id.entermessage_ibEmote_on);
		emoteView = findViewById(R.id.entermessage_emote);
		contentView = findViewById(R.id.entermessage_content);
		contentIndicator = findViewById(R.id.entermessage_ibContent_on);

		pager.setAdapter(new MessagePagerAdapter(context));
		// A limit of two pages on each side keeps all three pages alive, so the emote list and
		// content controls are not rebuilt while swiping.
		pager.setOffscreenPageLimit(2);

		editField.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger release the gate for the current mode runs first; returning true
				// consumes the event, so the field's own handling of the release and the
				// panel-opening steps below are skipped.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mode == 3) {
						if (!UiHelper.checkFreemiumFeature(22,
								fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
							return true;
						}
					}

					if (mode == 1) {
						if (emoteBlocked) {
							UiHelper.showFreemiumDialog(47,
									fragment.getActivity(), fragment.getActivity().getSupportFragmentManager());
							return true;
						}
					}

					if (mode == 0 || mode == 5) {
						if (!UiHelper.checkFreemiumFeature(46,
								fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
							return true;
						}
					}
				}

				// After passing the gates, returning false lets the field handle the touch
				// normally while the options panel closes and typing is reported.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (listener != null) {
						listener.onPanelOpening();
					}

					hideOptions();
					postTypingState(true);
				}
				return false;
			}
		});

		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel's visibility is the toggle state: opening it also reports typing,
				// closing it reports not typing.
				if (optionsView.getVisibility() == GONE) {
					showOptions();
					if (listener != null) {
						listener.onPanelOpening();
					}

					postTypingState(true);
				} else {
					hideOptions();
					postTypingState(false);
				}
			}
		});

		// A back press inside the field ends the typing state.
		editField.setEditTextCallback(new EditTextCallbackView.BackPressListener() {
			@Override
			public void onBackPressed() {
				postTypingState(false);
			}
		});

		smileyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setPage(0);
			}
		});
		emoteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setPage(1);
			}
		});
		contentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setPage(2);
			}
		});

		// With a pending image, the field's text becomes its caption and the object goes to
		// UploadService as a one-element list; otherwise the text goes through sendMessage.
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pendingContent != null) {
					// Uses getMessageCommand, so a selected emote command prefixes the caption as
					// well.
					pendingContent.messageText = getMessageCommand();

					pendingContent.albumId = targetId;
					if (mode == 2) {
						pendingContent.photoId = targetId;
					}

					// Stores the raw mode value on the object for the upload service.
					pendingContent.targetType = mode;

					ArrayList<ContentObject> uploads = new ArrayList<ContentObject>(1);
					uploads.add(pendingContent);
					Intent intent = new Intent(fragment.getActivity(), UploadService.class);
					intent.putExtra("a.c.ucontent", uploads);
					fragment.getActivity().startService(intent);

					// Clearing the field and returning the content page to its picker state
					// readies the bar for the next message.
					editField.setText("");
					showContentPart();
					resetInput();
					pendingContent = null;
				} else {
					pendingContent = null;

					sendMessage("");
				}
			}
		});

	}

	/**
	 * Shows the bar and starts progressPoller only when the service instance exists, is busy and
	 * its current item reports isThreeKind; an idle or absent service hides the bar, while a busy
	 * upload of another kind leaves it as it was. Exceptions are caught and logged.
	 */
	private void updateUploadState() {
		try {
			if (UploadService.instance != null) {
				Logger.logInfo("uploadservice is active");
				if (UploadService.instance.isBusy()) {
					if (UploadService.instance.getCurrent().isThreeKind()) {
						// The handler uses the main looper, so the poller posted on it runs on the
						// UI thread, where the bar may be changed.
						uploadHandler = new Handler(Looper.getMainLooper());
						percentBar.setVisibility(VISIBLE);
						Logger.logInfo("upload is running");
						uploadHandler.post(progressPoller);
					}
				} else {
					percentBar.setVisibility(GONE);
				}
			} else {
				if (percentBar != null) {
					percentBar.setVisibility(GONE);
				}
			}
		} catch (Exception e) {
			Logger.logError("", e);
		}
	}

	/**
	 * Example: in mode 1 with emotes allowed getCount is 2, so positions 0 and 1 map to the smiley
	 * and content pages.
	 */
	private int mapPage(int page) {
		// these modes have no emote page, so page 1 shows the content page
		if (page == 1 && (mode == 1 || mode == 2)) {
			return 2;
		}

		return page;
	}

	/**
	 * Finishes a camera or gallery pick: when the object has a uri it gets contentType 3 and
	 * isUploaded false in mode 0, true otherwise, and images are previewed. Content without a uri
	 * or not an image stays in pendingContent without a preview.
	 */
	private void prepareContent() {
		try {
			if (pendingContent.uri != null) {
				if (mode == 0) {
					pendingContent.isUploaded = false;
				} else {
					pendingContent.isUploaded = true;
				}

				pendingContent.contentType = 3;

				if (pendingContent.isImage()) {
					showPreviewPart();
					// A null item with cache false makes loadAlbumPreview load the thumbnail of
					// pendingContent.
					loadAlbumPreview(null, false);
				}
			}
		} catch (Exception e) {
			Logger.logError("uri", e);
		}
	}

	/**
	 * Swaps the picker controls for the preview; both parts live on the content page, so they are
	 * looked up each time and skipped when absent.
	 */
	private void showPreviewPart() {
		View part = findViewById(R.id.entermessage_content_part);
		if (part != null) {
			part.setVisibility(GONE);
		}

		part = findViewById(R.id.entermessage_preview_part);
		if (part != null) {
			part.setVisibility(VISIBLE);
		}
	}

	/**
	 * Asks for the soft keyboard only when the field already holds text, logging the result code,
	 * then hides the panel after 30 ms and notifies the listener 50 ms later.
	 */
	private void hideOptions() {
		if (!TextUtils.isEmpty(editField.getText().toString())) {
			InputMethodManager inputMethodManager = (InputMethodManager) getContext()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(editField, 0, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					Logger.logInfo("InputMethodManager result=" + new String[] { "RESULT_UNCHANGED_SHOWN", "RESULT_UNCHANGED_HIDDEN",
							"RESULT_SHOWN", "RESULT_HIDDEN" }[resultCode]);
				}
			});
		}

		// Both delays are posted on the main looper, so the visibility change and callback run on
		// the UI thread after the current event handling returns.
		int delayMillis = 30;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				optionsView.setVisibility(GONE);
				plusButton.setImageResource(R.drawable.ab_content_new);

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPanelSettled();
						}
					}
				}, 50);
			}
		}, delayMillis);
	}

	/**
	 * Sizes the preview to the display width minus 112 dp and derives the height: width/4*3 with
	 * no item or a premium item, width/3*4 otherwise. Example: a width of 968 px gives 726 for
	 * premium and 1290 for others. With cache true it loads the album item and builds
	 * pendingContent from it; with cache false it loads the existing pendingContent's thumbnail.
	 */
	private void loadAlbumPreview(MediaItem selectedMedia, boolean cache) {
		QuatschaImageView preview = findViewById(R.id.entermessage_albumpic);
		// Casts the fragment to BaseFragment, so previews need bind to have received one.
		preview.setThreadHandler(((BaseFragment) fragment).getThreadHandler());

		if (selectedMedia != null) {
			preview.setRotateCount(selectedMedia.count);
		}

		int width = UiHelper.getDisplayWidth(fragment.getActivity()) - UiHelper.dpToPx(112);
		preview.setInitialWidth(width);
		int height = (int) ((selectedMedia == null || selectedMedia.premium) ? (width / 4.0f * 3.0f) : (width / 3.0f * 4.0f));
		preview.setInitialHeight(height);
		preview.setImageFitType(4);
		preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		imgParams.height = height;
		preview.setLayoutParams(imgParams);

		if (cache) {
			if (selectedMedia != null) {
				preview.load(selectedMedia.getLevel(), selectedMedia.getType(), -1);
				// A new object replaces any earlier pick, so only the album item is sent next.
				pendingContent = new ContentObject();
				if (mode == 0) {
					pendingContent.isUploaded = false;
				} else {
					pendingContent.isUploaded = true;
				}
				pendingContent.contentType = 3;
				pendingContent.uploadId = selectedMedia.getLevel();
			}
		} else {
			if (thumbnailLoader != null) {
				thumbnailLoader.loadInto(pendingContent, preview, width, true);
			}
		}
	}

	/**
	 * Builds pages on demand; getCount together with mapPage decides which of the three layouts
	 * appear at which position.
	 */
	private class MessagePagerAdapter extends PagerAdapter {
		Context context;

		public MessagePagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mode == 3) {
				return 1;
			} else if (mode == 1 || mode == 2) {
				if (isEmoteAllowed()) {
					return 2;
				} else {
					return 1;
				}
			} else {
				if (isEmoteAllowed()) {
					return 3;
				} else {
					return 2;
				}
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(View container, int position) {
			position = mapPage(position);
			switch (position) {
			case 0:
				GridView smileyPage = (GridView) LayoutInflater.from(context).inflate(R.layout.view_entermessage_page_smiley,
						null);
				smileyPage.setAdapter(new IconGridAdapter(getContext()));
				smileyPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Inserts the code and a space over the current selection, with min and
						// max covering a selection made backwards, then rebuilds the text with
						// emoticon images and puts the cursor at the end.
						if (!UiHelper.checkFreemiumFeature(40, context,
								fragment.getFragmentManager())) {
							return;
						}

						int count = EmoticonData.smileyImages.length;
						String[] codes = EmoticonData.smileyCodes;

						if (position < 0 || position >= count)
							return;

						String code = codes[position] + " ";

						int start = editField.getSelectionStart();
						int end = editField.getSelectionEnd();
						editField.getText().replace(Math.min(start, end), Math.max(start, end), code, 0, code.length());
						editField.setText(UiHelper.addEmoticons(context, editField.getText()));
						editField.setSelection(editField.getText().length());
					}
				});

				((ViewPager) container).addView(smileyPage, 0);
				return smileyPage;
			case 1:
				ScrollView emotesPage = (ScrollView) LayoutInflater.from(context).inflate(
						R.layout.view_entermessage_page_emotes, null);

				// One row per string in the emote array; each row's tag holds its index, which the
				// click handler turns into commandIndex.
				String[] emoteNames = getContext().getResources().getStringArray(R.array.ecm_emotes);
				final LinearLayout emoteList = emotesPage.findViewById(R.id.entermessage_emotelist);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);

				for (int i = 0; i < emoteNames.length; i++) {
					View item = View.inflate(getContext(), R.layout.view_entermessage_item_emote, null);
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (!UiHelper.checkFreemiumFeature(40, context,
									fragment.getFragmentManager())) {
								return;
							}

							// Sets the command used by getMessageCommand and refreshes the radio
							// buttons so only this row is checked.
							commandIndex = (Integer) view.getTag();
							syncRadioButtons(emoteList);
						}
					});
					((TextView) item.findViewById(R.id.emoteName)).setText(emoteNames[i]);
					item.setTag(i);
					emoteList.addView(item, lparam);
				}

				// Reflects the current commandIndex, which sendMessage resets to 0 after each
				// send.
				syncRadioButtons(emoteList);
				((ViewPager) container).addView(emotesPage, 0);
				return emotesPage;
			case 2:
				final FrameLayout contentPage = (FrameLayout) LayoutInflater.from(context).inflate(
						R.layout.view_entermessage_page_content, null);
				((ViewPager) container).addView(contentPage, 0);

				View mediaButton = contentPage.findViewById(R.id.entermessage_buttonmedia);
				View mediaLine = contentPage.findViewById(R.id.entermessage_line1);
				View captureButton = contentPage.findViewById(R.id.entermessage_buttoncapture);
				View captureLine = contentPage.findViewById(R.id.entermessage_line2);

				// This is the only place contentNotAllowed is read, so setContentNotAllowed
				// affects the page only if it runs before the page is built.
				if (contentNotAllowed) {
					showPicNotAllowed();
				} else {
					showContentPart();

					if (isContentAllowed()) {
						mediaButton.setVisibility(VISIBLE);
						mediaLine.setVisibility(VISIBLE);
						captureButton.setVisibility(VISIBLE);
						captureLine.setVisibility(VISIBLE);
					} else {
						mediaButton.setVisibility(GONE);
						mediaLine.setVisibility(GONE);
						captureButton.setVisibility(GONE);
						captureLine.setVisibility(GONE);
					}

					mediaButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Each picker first checks pmBlocked. Results return through the
								// host with request codes 1232 for gallery, 1231 for camera and
								// 1233 for album, and the host has to forward them to
								// onActivityResult here.
								if (pmBlocked) {
									UiHelper.showFreemiumDialog(49, context,
											fragment.getFragmentManager());
								} else {
									UiHelper.openGalleryFromFragment(fragment, 1232,
											2, null);
									QuatschaApp.trackEvent("entermessage", "choosegallery", "", 0L);
								}
							} catch (Exception e) {
								Logger.logError("selectPic", e);
							}
						}
					});
					captureButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (pmBlocked) {
									UiHelper.showFreemiumDialog(49, context,
											fragment.getFragmentManager());
								} else {
									MediaCapture.startImageCapture(fragment, 1231);
									QuatschaApp.trackEvent("entermessage", "choosecamera", "", 0L);
								}
							} catch (Exception e) {
								Logger.logError("capturePic", e);
							}
						}
					});
					findViewById(R.id.entermessage_buttonalbum).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (pmBlocked) {
								UiHelper.showFreemiumDialog(49, context,
										fragment.getFragmentManager());
							} else {
								Intent intent = new Intent(fragment.getActivity(), ChooseUGCContentActivity.class);
								fragment.startActivityForResult(intent, 1233);
								QuatschaApp.trackEvent("entermessage", "choosealbum", "", 0L);
							}
						}
					});
					// Returns to the picker and drops pendingContent, so the next send is plain
					// text.
					findViewById(R.id.entermessage_deletePic).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							showContentPart();
						}
					});
				}

				return contentPage;
			default:
				return null;
			}
		}

		/**
		 * Checks the row whose child index equals commandIndex, relying on rows being added in tag
		 * order.
		 */
		private void syncRadioButtons(LinearLayout emoteList) {
			for (int i = 0; i < emoteList.getChildCount(); i++) {
				View emoteItem = emoteList.getChildAt(i);
				RadioButton btn = emoteItem.findViewById(R.id.radio);
				btn.setChecked(i == commandIndex);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * No state is saved, so the pager rebuilds its pages from scratch.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/**
	 * Builds the text from getMessageCommand plus an optional data suffix after a space and does
	 * nothing when it is empty. Mode 4 sends through ServerActions.sendMessage with zeroed
	 * parameters and no targetId; 3 sends id and text after a feature check; 2 a NameIdRequest; 1
	 * a command unless emotes are blocked; 0 or 5 a command after a feature check; any other mode
	 * sends the command unchecked.
	 */
	private void sendMessage(String data) {
		String message = getMessageCommand();
		if (message == null)
			message = "";
		if (data != null && data.length() > 0) {
			message = message + " " + data;
		}

		// A command prefix alone counts as non-empty: with an emote selected and an empty field,
		// "/" plus its prefix and a space is still sent.
		if (message.length() > 0) {
			// The field is cleared before the mode checks run, so the text is gone even when a
			// gate stops the send.
			editField.setText("");

			if (mode == 4) {
				ServerActions.sendMessage(message, 0, 0, 0, 0, 0, 0L, chatInfo, chatInfo.newTimedRequestId());
			} else if (mode == 3) {
				if (UiHelper.checkFreemiumFeature(22,
						fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
					RequestSender.sendIdAndText(targetId, message, chatInfo, chatInfo.newTimedRequestId());
				}
			} else if (mode == 2) {
				QuatschaApp.getConnectionManager()
						.sendRequest(new NameIdRequest(message, targetId, chatInfo, chatInfo.newTimedRequestId()));
			} else if (mode == 1) {
				if (emoteBlocked) {
					UiHelper.showFreemiumDialog(47, fragment.getActivity(),
							fragment.getActivity().getSupportFragmentManager());
				} else {
					ServerActions.sendCommand(message, targetId, chatInfo, chatInfo.newTimedRequestId());
				}
			} else {
				if (mode == 0 || mode == 5) {
					if (UiHelper.checkFreemiumFeature(46,
							fragment.getActivity(), fragment.getActivity().getSupportFragmentManager())) {
						ServerActions.sendCommand(message, targetId, chatInfo, chatInfo.newTimedRequestId());
					}
				} else {
					ServerActions.sendCommand(message, targetId, chatInfo, chatInfo.newTimedRequestId());
				}
			}

			// The command returns to TEXT after every non-empty attempt, whether or not a request
			// went out.
			commandIndex = 0;
			resetInput();
		}
	}

	/**
	 * Only mode 1 reports typing, through a SetModeRequest carrying the target id.
	 */
	private void postTypingState(boolean typingState) {
		if (mode == 1) {
			QuatschaApp.getConnectionManager().sendRequest(new SetModeRequest(targetId, typingState));
		}
	}

	/**
	 * Restores the picker and drops pendingContent, so the next send goes out as text.
	 */
	private void showContentPart() {
		View part = findViewById(R.id.entermessage_content_part);
		if (part != null) {
			part.setVisibility(VISIBLE);
		}

		part = findViewById(R.id.entermessage_preview_part);
		if (part != null) {
			part.setVisibility(GONE);
		}

		pendingContent = null;
	}

	/**
	 * Hides both parts and shows a label whose tap fills the field with a preset message.
	 */
	private void showPicNotAllowed() {
		findViewById(R.id.entermessage_content_part).setVisibility(GONE);
		findViewById(R.id.entermessage_preview_part).setVisibility(GONE);

		View notAllowedLabel = findViewById(R.id.entermessage_picnotallowed);
		notAllowedLabel.setVisibility(View.VISIBLE);
		notAllowedLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editField.setText(getResources().getText(R.string.entermessage_allowpicmsg));
			}
		});
	}

	/**
	 * Hides the keyboard first, then after 100 ms shows the panel, switches the plus icon to its
	 * remove image and selects the smiley page; the listener hears onPanelSettled 50 ms after
	 * that.
	 */
	private void showOptions() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editField.getWindowToken(), 0);

		int delayMillis = 100;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				optionsView.setVisibility(VISIBLE);
				plusButton.setImageResource(R.drawable.ic_content_remove);
				setPage(0);

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPanelSettled();
						}
					}
				}, 50);
			}
		}, delayMillis);
	}

	// each mode has its own bit in the feature flags
	private boolean isContentAllowed() {
		// Example: mode 0 with flags 0x6 passes both this check (bit 4) and the emote check (bit
		// 2); modes 3 and 4 have no bits and always return false.
		return (mode == 1 && (featureFlags & 0x100) != 0)
				|| (mode == 0 && (featureFlags & 4) != 0)
				|| (mode == 2 && (featureFlags & 0x40) != 0)
				|| (mode == 5 && (featureFlags & 0x10) != 0);
	}

	private boolean isEmoteAllowed() {
		return (mode == 1 && (featureFlags & 0x80) != 0)
				|| (mode == 0 && (featureFlags & 2) != 0)
				|| (mode == 2 && (featureFlags & 0x20) != 0)
				|| (mode == 5 && (featureFlags & 8) != 0);
	}

	/**
	 * Passes the service progress as a 0 to 100 value; any exception, such as from a null service
	 * instance, is swallowed.
	 */
	private void updatePercent() {
		try {
			setPercent((int) UploadService.instance.getProgress());
		} catch (Exception e) {
		}
	}

	/**
	 * Maps the page, moves the pager with animation and lights only the matching tab button and
	 * indicator; in modes 1 and 2, setPage(1) therefore checks the content button.
	 */
	private void setPage(int page) {
		page = mapPage(page);
		pager.setCurrentItem(page, true);
		smileyButton.setChecked(page == 0);
		emoteButton.setChecked(page == 1);
		contentButton.setChecked(page == 2);

		smileyIndicator.setBackgroundColor(getResources().getColor(page == 0 ? R.color.blue : R.color.white));
		emoteIndicator.setBackgroundColor(getResources().getColor(page == 1 ? R.color.blue : R.color.white));
		contentIndicator.setBackgroundColor(getResources().getColor(page == 2 ? R.color.blue : R.color.white));
	}

	public boolean isOptionsVisible() {
		return this.optionsView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Like hideOptions, but always hides the keyboard and waits 100 ms before closing the panel.
	 */
	public void resetInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editField.getWindowToken(), 0);

		int delayMillis = 100;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				optionsView.setVisibility(GONE);
				plusButton.setImageResource(R.drawable.ab_content_new);

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPanelSettled();
						}
					}
				}, 50);
			}
		}, delayMillis);
	}

	/**
	 * Must run before use: stores host state, reads the feature flags and adapts the field per
	 * mode, with a length limit in modes 0 to 2, a comment hint in mode 3 and no plus button in
	 * mode 4.
	 */
	public void bind(Fragment fragment, ConnectionHelper chatInfo, int mode, int targetId) {
		this.fragment = fragment;
		this.chatInfo = chatInfo;
		this.mode = mode;
		this.targetId = targetId;
		this.featureFlags = AppConfig.unreadCount;

		emoteView.setVisibility(mode == 0 || mode == 5 ? VISIBLE : GONE);
		contentView.setVisibility(isEmoteAllowed() ? VISIBLE : GONE);
		// Page count depends on mode and flags, so the adapter is told they changed.
		pager.getAdapter().notifyDataSetChanged();

		if (fragment instanceof EnterMessageListener) {
			listener = (EnterMessageListener) fragment;
		}

		if (mode == 1 || mode == 2 || mode == 0) {
			editField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(AppConfig.bufferSize) });
		}

		if (mode == 3) {
			editField.setHint(R.string.entermessage_hint_comment);
		}

		if (mode == 4) {
			plusButton.setVisibility(View.GONE);
		}

		// Picks up an upload already running when the view is bound.
		updateUploadState();
	}

	/**
	 * Drops the host references; handlers that reach fragment or chatInfo afterwards would
	 * dereference null, so call it only when the view is finished.
	 */
	public void release() {
		pendingContent = null;
		try {
			thumbnailLoader.clearCache();
		} catch (Exception e) {
		}

		thumbnailLoader = null;
		fragment = null;
		chatInfo = null;
		listener = null;
	}

	/**
	 * Required for the onEventMainThread handlers to receive upload events; pair with
	 * unregisterEventBus. Exceptions are ignored.
	 */
	public void registerEventBus() {
		try {
			EventBus.getDefault().register(this);
		} catch (Exception e) {
		}
	}

	public void unregisterEventBus() {
		try {
			EventBus.getDefault().unregister(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Camera results build the object via MediaCapture and gallery results read it from the intent
	 * extra; both then go through prepareContent. A null gallery intent or a failure returns
	 * early.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1231) {
				try {
					pendingContent = MediaCapture.createContentObject(fragment.getActivity());
					prepareContent();
				} catch (Exception e) {
					Logger.logError("activityRes", e);
					return;
				}
			} else if (requestCode == 1232) {
				if (data == null)
					return;
				try {
					pendingContent = data.getParcelableExtra("a.c.content");
					prepareContent();
				} catch (Exception e) {
					Logger.logError("activityRes", e);
					return;
				}
			}
		}

		// Album results are handled apart from the block above; a null intent or wrong extra type
		// is caught and logged.
		try {
			if (requestCode == 1233 && resultCode == Activity.RESULT_OK) {
				MediaItem selectedMedia = (MediaItem) data.getSerializableExtra("a.c.content");
				if (selectedMedia != null) {
					showPreviewPart();
					loadAlbumPreview(selectedMedia, true);
				}
			}
		} catch (Exception e) {
			Logger.logError("activityRes", e);
		}
	}

	/**
	 * After 150 ms focuses the field and requests the keyboard; onPanelOpening fires only once the
	 * input method reports back.
	 */
	public void focusInput() {
		int delayMillis = 150;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getContext()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				editField.requestFocus();
				inputMethodManager.showSoftInput(editField, 0, new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (listener != null) {
							listener.onPanelOpening();
						}
					}
				});
			}
		}, delayMillis);
	}

	/**
	 * Example: commandIndex 1 with text hi gives a slash, SCREAM's prefix, a space and hi; index 0
	 * or an out-of-range index returns the text unchanged.
	 */
	public String getMessageCommand() {
		String txt = editField.getText().toString();
		MessageType messageType = MessageType.TEXT;

		if (commandTypes != null) {
			if (commandIndex >= 0 && commandIndex < commandTypes.length) {
				messageType = commandTypes[commandIndex];
			}
		}

		String prefix = messageType != MessageType.TEXT ? ("/" + messageType.getPrefix() + " ") : "";
		return prefix + txt;
	}

	/**
	 * EventBus delivers this on the main thread; it re-decides whether the bar and poller run.
	 */
	public void onEventMainThread(UploadStateEvent e) {
		updateUploadState();
	}

	/**
	 * A non-empty notAllowedText disables input; otherwise the hint shows whether the other side
	 * is blocked. contentAllowed is applied only when PMs aren't blocked, and a warning text shows
	 * the warning view, which opens a dialog on tap.
	 */
	public void setCheckPMPermissionData(final PmPermissionData permissionData) {
		if (permissionData == null) {
			return;
		}

		if (!TextUtils.isEmpty(permissionData.notAllowedText)) {
			setNotAllowedToContact(permissionData.notAllowedText);
		} else if (permissionData.otherBlocked) {
			editField.setHint(R.string.entermessage_otherisblocked);
		} else {
			editField.setHint(R.string.entermessage_hint);
		}

		pmBlocked = permissionData.pmBlocked;
		emoteBlocked = permissionData.emoteBlocked;
		if (!pmBlocked) {
			setContentNotAllowed(!permissionData.contentAllowed);
		}

		if (!TextUtils.isEmpty(permissionData.warningText)) {
			warningView.setVisibility(VISIBLE);
			warningView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActiveFilterDialog dialog = new ActiveFilterDialog();
					Bundle args = new Bundle();
					args.putString("a.c.text", permissionData.warningText);
					args.putBoolean("a.c.spp", permissionData.isServerPm());
					args.putBoolean("a.c.dfc", permissionData.isDoFilterCheck());
					dialog.setArguments(args);
					dialog.show(fragment.getFragmentManager(), "warning");
					QuatschaApp.trackEvent("entermessage", "clickwarning", "", 0L);
				}
			});
		}
	}

	public void setContentNotAllowed(boolean notAllowed) {
		this.contentNotAllowed = notAllowed;
	}

	/**
	 * Shows the reason in the field and disables the field and send button, with the plus button
	 * gone.
	 */
	public void setNotAllowedToContact(String text) {
		editField.setText(text);
		editField.setEnabled(false);
		sendButton.setEnabled(false);
		plusButton.setVisibility(View.GONE);
	}

	/**
	 * Turns a 0 to 100 value into a scale factor and animates from the last one, with fill-after
	 * keeping the width. Example: 40 gives 0.4; a later 30 resets the start to 0.3, so a falling
	 * value jumps instead of shrinking.
	 */
	public void setPercent(int toPercent) {
		float newPercent = toPercent / (float) 100;
		if (lastPercent == 0 && newPercent > 10) {
			lastPercent = toPercent;
		}

		if (lastPercent > newPercent) {
			lastPercent = newPercent;
		}

		ScaleAnimation anim = new ScaleAnimation(lastPercent, newPercent, 1.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		percentBar.startAnimation(anim);
		lastPercent = newPercent;
	}

	/**
	 * Fills the field, puts the cursor at the end and then acts like a tap into the field: opening
	 * callback, panel hidden, typing reported.
	 */
	public void setText(String msg) {
		editField.setText(msg);
		editField.requestFocus();
		editField.setSelection(msg.length());

		if (listener != null) {
			listener.onPanelOpening();
		}

		hideOptions();
		postTypingState(true);
	}

	/**
	 * Polls every 2 s while the service is busy and stops rescheduling once it is idle or gone;
	 * UploadFinishedEvent also removes it.
	 */
	private final Runnable progressPoller = new Runnable() {
		@Override
		public void run() {
			try {
				if (UploadService.instance == null)
					return;
				if (UploadService.instance.isBusy()) {
					updatePercent();
					uploadHandler.postDelayed(this, 2000);
				}
			} catch (Exception e) {
				Logger.logError("", e);
			}
		}
	};

	/**
	 * Stops polling and hides the bar; the try covers a handler never created. The 1 ms identity
	 * animation replaces the fill-after scale left by setPercent.
	 */
	public void onEventMainThread(UploadFinishedEvent e) {
		try {
			uploadHandler.removeCallbacks(progressPoller);
		} catch (Exception ex) {
		}

		percentBar.setVisibility(GONE);
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f);
		anim.setDuration(1);
		percentBar.startAnimation(anim);
	}

}
