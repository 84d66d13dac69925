/*
 * Runs a side-scrolling action game on a 176 by 176 MIDP canvas. A game thread in run calls
 * updateState about every 60 ms, which dispatches on screenState to one update method, and most
 * update methods end with flushScreen so paint dispatches on the same state to the matching draw
 * method. Key presses become action codes in lastKey plus the keyPending flag, which update
 * methods test and clear as they consume input. While transitionActive is set, the screen update
 * is replaced by a fade timer, the pause overlay or a dialogue box, and paint draws that overlay
 * on top. A level is read from a map resource into tile and collision grids plus vectors of int[]
 * records for enemies, pickups, effects and triggers, and the dialogue of the last trigger leads
 * to the next level or the win screen; progress, best score and the sound setting live in three
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets a thread drive run(); PlayerListener lets playerUpdate restart the music at end of
 * media; CommandListener turns the two soft-key commands into keyPressed calls with codes -7 and
 * -6, so commands and raw keys share one input path.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener,
		CommandListener {

	/***** DIALOGUES *****/

	private final String[][] dialogueLines = {
			// Level 0
			{ "\uff3b\u5c45\u6c11\uff3d\uff1a\u5feb\u8dd1\u554a\uff0c\u602a\u7269\u6765\u4e86\uff01",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u5b83\u4eec\u5728\u54ea\u91cc\uff1f",
					"\uff3b\u5c45\u6c11\uff3d\uff1a\u5c31\u5728\u57ce\u5e02\u7684\u8857\u9053\u4e0a\uff0c\u6570\u91cf\u5f88\u591a\uff0c\u4f60\u8fd8\u662f\u8d76\u7d27\u79bb\u5f00\u8fd9\u91cc\u5427\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u6765\u7684\u6b63\u597d\uff0c\u6211\u5c31\u5728\u5bfb\u627e\u4ed6\u4eec\uff0c\u73b0\u5728\u7ec8\u4e8e\u80fd\u6d3b\u52a8\u6d3b\u52a8\u7b4b\u9aa8\u4e86\uff0c\u54c8\u54c8\uff01",
					"\uff3b\u5c45\u6c11\uff3d\uff1a\u96be\u9053\u4f60\u5c31\u662f\u4f20\u8bf4\u4e2d\u7684\u6551\u4e16\u4e3b\uff1f\u5b9e\u5728\u592a\u597d\u4e86\uff0e\u5982\u679c\u4f60\u80fd\u8d76\u8d70\u4ed6\u4eec\uff0c\u6211\u4eec\u53c8\u53ef\u4ee5\u56de\u5230\u81ea\u5df1\u7684\u57ce\u5e02\u4e86\uff0e\u8fdc\u65b9\u5c31\u662f\u4f2f\u7235\u7c73\u5c14\u7684\u57ce\u5821\uff0c\u4f60\u53ea\u8981\u5728\u6cbf\u9014\u5f97\u5230\uff13\u5757\u708e\u4e4b\u6c34\u6676\uff0c\u5c31\u80fd\u5f00\u542f\u57ce\u5821\u5927\u95e8\uff0c\u8fd9\u91cc\u7684\u9b54\u9b3c\u5f88\u5389\u5bb3\uff0c\u8bf7\u5c0f\u5fc3\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u708e\u4e4b\u6c34\u6676\uff1f",
					"\u7b49\u7740\u77a7\u5427\uff01\u4f60\u4eec\u8fd9\u4e9b\u53ef\u6076\u7684\u9b54\u9b3c\uff01\u8bf7\u63094\uff0c6\u952e\u5de6\u53f3\u65b9\u5411\u79fb\u52a8\uff0c5\u952e\u8fd1\u653b\u51fb\u952e\uff0c0\u952e\u8fdc\u653b\u51fb\u952e\uff0c 2\u952e\u8df3\u8dc3\u952e\uff0c8\u952e\u662f\u4e0b\u8e72\uff0c\u597d\u4e86\uff0c\u51fa\u53d1\u5427\uff01",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u8fd9\u5c31\u662f\u708e\u4e4b\u6c34\u6676\uff1f",
					"\uff3b\u708e\u4e4b\u6c34\u6676\uff3d\uff1a\u6211\u662f\u57ce\u5e02\u5b88\u62a4\u7cbe\u7075\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u600e\u4e48\u8fd9\u6a21\u6837\u554a\uff1f",
					"\uff3b\u708e\u4e4b\u6c34\u6676\uff3d\uff1a\u2026\u2026\u6211\u662f\u88ab\u4f2f\u7235\u7c73\u5c14\u5c01\u5370\u5728\u8fd9\u91cc\u7684\uff0c\u6240\u4ee5\u5b83\u7684\u624b\u4e0b\u624d\u4f1a\u7316\u72c2\u9738\u5360\u4e86\u8fd9\u4e2a\u57ce\u5e02\uff0c\u4f60\u5feb\u53bb\u524d\u9762\u7684\u57ce\u5e02\u627e\u7b2c\uff12\u5757\u5427\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u8bf7\u653e\u5fc3\uff0c\u6211\u9a6c\u4e0a\u8d76\u53bb\uff01" },
			// Level 1
			{ "\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u771f\u4e0d\u662f\u4eba\u5446\u7684\u5730\u65b9\uff01\u6211\u5f97\u8d76\u7d27\u627e\u5230\u6c34\u6676\uff0e",
					"\uff3b\u708e\u4e4b\u6c34\u6676\uff3d\uff1a\u592a\u597d\u4e86\uff0c\u4f60\u7ec8\u4e8e\u627e\u5230\u6211\u4e86\uff0c\u73b0\u5728\u4f60\u53ea\u8981\u5728\u57ce\u5821\u5916\u627e\u5230\u6700\u540e\u4e00\u5757\u6c34\u6676\uff0c\u5c31\u80fd\u8fdb\u5165\u57ce\u5821\u4e86\uff0c\u6211\u4eec\u4e5f\u53ef\u4ee5\u6062\u590d\u539f\u6765\u6a21\u6837\u4e86\uff01",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u597d\uff0c\u6211\u9a6c\u4e0a\u53bb\uff0e" },
			// Level 2
			{ "\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u7ec8\u4e8e\u5230\u57ce\u5821\u5916\u4e86\uff0c\u53ea\u8981\u62ff\u5230\u6700\u540e\u4e00\u5757\u6c34\u6676\uff0c\u6211\u5c31\u53ef\u4ee5\u8fdb\u5165\u57ce\u5821\u4e86\uff0e\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\uff01",
					"\uff3b\u5b88\u57ce\u6076\u9b54\uff3d\uff1a\u96be\u5f97\u6709\u4eba\u6765\u8fd9\u91cc\u62dc\u8bbf\u554a\uff0c\u6211\u5230\u662f\u8981\u770b\u770b\u4f60\u80fd\u4e0d\u80fd\u6765\u5230\u6211\u7684\u8ddf\u524d\u548c\u6211\u8f83\u91cf\u8f83\u91cf\uff0e\u4e0d\u8fc7\u6211\u770b\u4f60\u6ca1\u5230\u57ce\u5821\u8ddf\u524d\uff0c\u5c31\u4f1a\u88ab\u6495\u6210\u8089\u7247\u5f53\u6211\u4eec\u7684\u70b9\u5fc3\u4e86\uff0e\u7f8e\u5473\u7684\u9c9c\u8840\u5df2\u7ecf\u8ba9\u6211\u4eec\u8822\u8822\u6b32\u52a8\u4e86\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u8fd8\u771f\u72c2\u5984\u554a\uff0c\u90a3\u5c31\u5012\u597d\u8336\u8010\u5fc3\u7b49\u6211\u6765\u5427\uff0e\u5230\u65f6\u5019\u53ef\u522b\u6c42\u9976\uff01" },
			// Level 3
			{ "\uff3b\u5b88\u57ce\u6076\u9b54\uff3d\uff1a\uff0e\uff0e\uff0e\uff0e\uff0e\uff0e\u6ca1\u60f3\u5230\u4f60\u8fd8\u633a\u5389\u5bb3\u7684\uff0e\u771f\u4e0d\u4e8f\u662f\u6709\u540d\u7684\u730e\u4eba\u4e9a\u5f53\uff0e\u4e0d\u8fc7\u73b0\u5728\u4e5f\u4e0d\u91cd\u8981\u4e86\uff0c\u53cd\u6b63\u4f60\u8981\u5728\u8fd9\u91cc\u7ed3\u675f\u4f60\u90a3\u611a\u8822\u7684\u730e\u6740\u65c5\u7a0b\u8e0f\u8fdb\u5730\u72f1\u5927\u95e8\u4e86\uff0e\u51c6\u5907\u597d\u4e86\u5c31\u8fc7\u6765\u5427\uff0c\u54c8\u54c8\u54c8\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u5475\u5475\uff0c\u4f60\u53ea\u4e0d\u8fc7\u662f\u4e2a\u770b\u95e8\u7684\u5c0f\u72d7\u800c\u5df2\uff0c\u4e5f\u6562\u5728\u8fd9\u91cc\u6050\u5413\u6211\uff0c\u8ba9\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\u5427\uff01",
					"\uff3b\u5b88\u57ce\u6076\u9b54\uff3d\uff1a\u6211\u4e00\u5b9a\u8981\u628a\u4f60\u6495\u6210\u788e\u7247\uff01",
					"\uff3b\u708e\u4e4b\u6c34\u6676\uff3d\uff1a\u606d\u559c\u4f60\uff0c\u730e\u4eba\u4e9a\u5f53\uff0e\u73b0\u5728\u4f60\u53ef\u4ee5\u6253\u5f00\u57ce\u5821\u7684\u5927\u95e8\u8fdb\u53bb\u91cc\u9762\u4e86\uff0c\u4f60\u53ea\u8981\u6253\u8d25\u9b54\u9b3c\u5934\u76ee\uff0c\u4f2f\u7235\u7c73\u5c14\u5c31\u4f1a\u91cd\u8fd4\u6b63\u9014,\u91cc\u9762\u975e\u5e38\u5371\u9669\uff0c\u4f60\u4e00\u5b9a\u8981\u591a\u52a0\u5c0f\u5fc3\uff01\u6211\u4eec\u4e0d\u80fd\u966a\u4f60\u4e00\u540c\u524d\u884c\u4e86\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u91cc\u9762\u7684\u6c14\u6c1b\u662f\u4e0d\u600e\u4e48\u6837\uff0e",
					"\uff3b\u708e\u4e4b\u6c34\u6676\uff3d\uff1a\u662f\u7684\uff0c\u6bd4\u8d77\u4f60\u521a\u624d\u7ecf\u5386\u7684\u8def\u9014\uff0c\u91cc\u9762\u7684\u9b54\u9b3c\u5934\u76ee\u624d\u53eb\u53ef\u6015\uff0c\u6211\u4eec\u7528\u81ea\u5df1\u7684\u529b\u91cf\u4e3a\u4f60\u5236\u9020\u4e86\u4e00\u628a\u5229\u8840\u4e4b\u5251\uff0c\u5b83\u53ef\u4ee5\u8ba9\u4f60\u523a\u7a7f\u9b54\u9b3c\u5934\u76ee\u7684\u5fc3\u810f\uff0c\u8ba9\u4ed6\u6c38\u8fdc\u5c01\u5370\u5728\u91cc\u9762\uff0c\u5f53\u7136\u4f2f\u7235\u7c73\u5c14\u4e5f\u4f1a\u91cd\u8fd4\u6b63\u9014\uff0c\u6211\u4eec\u4f1a\u4e00\u76f4\u4e3a\u4f60\u7948\u7977\u7684\uff0e",
					"\uff3b\u730e\u4eba\u4e9a\u5f53\uff3d\uff1a\u5475\u5475\uff0c\u5e0c\u671b\u4f60\u4eec\u7684\u7948\u7977\u4f1a\u6709\u6548\u679c\uff0c\u6211\u53ef\u4e0d\u60f3\u8fd9\u4e48\u5feb\u5c31\u53bb\u5730\u72f1\u62a5\u5230\uff0e\u7b49\u7740\u6211\u987a\u5229\u56de\u6765\u5427\uff0e" } };

	/**
	 * Three pages of seven lines each for the intro help topic; updateHelpTopics copies exactly 3
	 * by 7 entries, so every page must keep seven strings, and the empty strings pad the last
	 * page.
	 */
	private final String[][] introText = {
			{ "<\u6e38\u620f\u7b80\u4ecb>", "\u4e00\u4e2a\u53e4\u8001\u7684\u4f20\u8bf4\uff0c",
					"\u4f2f\u7235\u7c73\u5c14\u4e3a\u4e86\u6c42", "\u6d3b\u81ea\u5df1\u5fc3\u7231\u7684\u59bb",
					"\u5b50\uff0c\u7518\u613f\u505a\u4e86\u9b54", "\u9b3c\u7684\u5974\u96b6\uff0c\u4ee5\u8fd8",
					"\u6765\u548c\u59bb\u5b50\u7684\u957f\u751f" },
			{ "\u4e0d\u8001\uff0c\u4f46\u6bcf\u4e00\u5343", "\u5e74\u8981\u752899\u6761\u65e0\u8f9c",
					"\u7684\u751f\u547d\u6765\u796d\u7940\u9b54", "\u9b3c\uff0c\u730e\u4eba\u4e9a\u5f53\u77e5",
					"\u9053\u6b64\u4e8b\uff0c\u4e3a\u4e86\u5c06", "\u7c73\u5c14\u91cd\u8fd4\u6b63\u9014\uff0c",
					"\u51b3\u5b9a\u53bb\u4ed6\u7684\u5371\u9669" },
			{ "\u7684\u57ce\u5821\u529d\u8bf4\u4ed6\uff0c", "\u4ed6\u4f1a\u5728\u57ce\u5821\u91cc\u9047",
					"\u89c1\u4ec0\u4e48\u6837\u7684\u4e8b\u60c5", "\u5462\uff1f", "", "", "" } };

	/**
	 * Nine pages of seven lines for the rules topic; the copy loop in updateHelpTopics reads 9 by
	 * 7 entries from this array.
	 */
	private final String[][] ruleText = {
			{ "<\u6e38\u620f\u89c4\u5219>", "\u4e9a\u5f53\u60f3\u8fdb\u5165\u4f20\u8bf4",
					"\u4e2d\u7684\u7c73\u5c14\u57ce\u5821\u5c31", "\u5fc5\u987b\u5f97\u5230\u4e09\u5757\u88ab",
					"\u7c73\u5c14\u5c01\u5370\u7684\u5b88\u62a4", "\u7cbe\u7075\u5316\u8eab----\u708e",
					"\u4e4b\u6c34\u6676\u3002\u5728\u7b2c\u4e00" },
			{ "\u5757\u6c34\u6676\u7684\u6307\u5f15\u4e0b", "\uff0c\u4ed6\u5fc5\u987b\u901a\u8fc7\u4f2f",
					"\u7235\u7c73\u5c14\u63a7\u5236\u7684\u57ce", "\u5e02\uff0c\u8352\u65e0\u4eba\u70df\u7684",
					"\u575f\u573a\uff0c\u9634\u68ee\u7684\u57ce", "\u5821\u8fb9\u754c\u53d6\u5f97\u4e09\u5757",
					"\u708e\u4e4b\u6c34\u6676\uff0c\u5e76\u6253" },
			{ "\u8d25\u5f3a\u5927\u7684\u5b88\u62a4\u57ce", "\u5821\u7684\u5b88\u95e8\u9b54\u9b3c\u6076",
					"\u9b54\uff0c\u624d\u80fd\u8fdb\u5165\u57ce", "\u5821\u3002\u901a\u5f80\u57ce\u5821\u4e4b",
					"\u95e8\u7684\u8def\u4e0a\u673a\u5173\u91cd", "\u91cd\uff0c\u5e76\u4e14\u6709\u8bb8\u591a",
					"\u90aa\u9b54\u6076\u517d\u51fa\u6ca1\uff0c" },
			{ "\u4f60\u5fc5\u987b\u63a7\u5236\u4eba\u7269", "\u8df3\u8fc7\u673a\u5173\uff0c\u5e76\u63a7",
					"\u5236\u4eba\u7269\u5229\u7528\u8fd1\u653b", "\u51fb\u548c\u8fdc\u7a0b\u653b\u51fb\u6765",
					"\u6740\u6b7b\u6321\u8def\u7684\u90aa\u9b54", "\u6076\u517d\uff0c\u624d\u80fd\u7ee7\u7eed",
					"\u524d\u8fdb\u3002\u6ce8\u610f\uff1a\u8fdc" },
			{ "\u7a0b\u653b\u51fb\u53ef\u4ee5\u653b\u51fb", "\u5230\u5c4f\u5e55\u5185\u51fa\u73b0\u7684",
					"\u8fdc\u8ddd\u79bb\u7684\u602a\u7269\uff0c", "\u4f46\u662f\u6b21\u6570\u6709\u9650\uff1b",
					"\u8fd1\u653b\u51fb\u53ea\u80fd\u653b\u51fb", "\u5230\u8ddf\u524d\u7684\u602a\u7269\uff0c",
					"\u4e0d\u8fc7\u6b21\u6570\u65e0\u9650\uff1b" },
			{ "\u6e38\u620f\u5c4f\u5e55\u7684\u5de6\u4e0a", "\u8fb9\uff0c\u7ea2\u8272\u4ee3\u8868\u4e86",
					"\u4eba\u7269\u7684\u751f\u547d\u503c\uff0c", "\u5f53\u7ea2\u8272\u6d88\u5931\u65f6\uff0c",
					"\u4eba\u7269\u6b7b\u4ea1\uff0c\u6e38\u620f", "\u5931\u8d25\u7ed3\u675f\uff1b\u84dd\u8272",
					"\u4ee3\u8868\u4e86\u8fdc\u7a0b\u653b\u51fb" },
			{ "\u6240\u9700\u8981\u7684\u6c14\uff0c\u5f53", "\u84dd\u8272\u5168\u90fd\u6d88\u5931\u65f6",
					"\u4eba\u7269\u5c06\u4e0d\u80fd\u7ee7\u7eed", "\u8fdc\u7a0b\u653b\u51fb\u3002\u6e38\u620f",
					"\u4e2d\u4f1a\u51fa\u73b0\u7ea2\u8272\u548c", "\u84dd\u8272\u7684\u836f\u74f6\uff0c\u7ea2",
					"\u8272\u836f\u74f6\u662f\u589e\u52a0\u751f" },
			{ "\u547d\u503c\u7528\u7684\u51fb\u6240\u9700", "\u8981\u7684\u6c14\uff0c\u4e0d\u8fc7\uff0c",
					"\u5f53\u4f60\u7684\u7ea2\u8272\u6216\u84dd", "\u8272\u7684\u751f\u547d\u6216\u6c14\u503c",
					"\u662f\u6ee1\u683c\u65f6\uff0c\u5403\u7ea2", "\u6216\u84dd\u836f\u74f6\uff0c\u5e76\u4e0d",
					"\u589e\u52a0\u751f\u547d\u548c\u6c14\uff0c" },
			{ "\u5408\u7406\u4f7f\u7528\u5404\u79cd\u653b", "\u51fb\u6280\u5de7\uff0c\u624d\u80fd\u987a",
					"\u5229\u8fc7\u5173\u3002", "", "", "", "" } };

	/**
	 * Two pages of seven lines for the controls topic, read as 2 by 7 entries when the topic is
	 * opened.
	 */
	private final String[][] controlText = {
			{ "<\u64cd\u4f5c\u65b9\u6cd5>", "\u4e0a\uff1a\u8df3",
					"\u6570\u5b57\u952e1\u62163\uff1a", "\u659c\u8df3", "\u5de6\uff1a\u5411\u5de6\u8d70",
					"\u53f3\uff1a\u5411\u53f3\u8d70", "\u4e0b\uff1a\u4e0b\u8e72" },
			{ "\u6570\u5b57\u952e5\uff1a\u8fd1\u653b\u51fb", "\u6570\u5b57\u952e0\uff1a\u8fdc\u7a0b\u653b\u51fb",
					"\u5de6\u8f6f\u952e\uff1a", "\u786e\u5b9a\u6216\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "",
					"" } };

	/**
	 * The single credits page; the copy loop reads creditsText[x] for x from 0 to 6, so this array
	 * must hold at least seven entries.
	 */
	private String[] creditsText = { "嗜血古堡", "运营商:", "示例公司", "客服电话：",
			"000-00000000", "客服邮箱：", "service@mail.example" };

	/***** VARIABLES *****/

	/* **** Basic Variables **** */
	private Main midlet;
	/**
	 * Set at the start of every paint call and used by all draw helpers, so those helpers are only
	 * valid while paint is running.
	 */
	private Graphics graphics;
	/**
	 * Screen size in pixels; clipping, culling, centering and the camera limits are all computed
	 * from these two values.
	 */
	private static final int SCREEN_WIDTH = 176;
	private static final int SCREEN_HEIGHT = 176;
	/**
	 * Vertical spacing in pixels between text rows in the help pages, the story scroll, the pause
	 * overlay and the dialogue box.
	 */
	private static final int LINE_HEIGHT = 18;
	/**
	 * Set on the Graphics in every paint and also used by drawDialogueBox to measure each
	 * character when wrapping dialogue lines, so the wrap matches the drawn text.
	 */
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	private Random random = new Random();

	/**
	 * Both commands have blank labels; commandAction maps the STOP command to key code -7
	 * (ACTION_OK) and the SCREEN command to -6 (ACTION_BACK).
	 */
	private Command okCommand;
	private Command backCommand;
	/**
	 * Mirrored copy of the player sheet (transform 2 is the MIDP mirror transform); drawSprite
	 * uses it with the mirrored source x stored in each frame when something faces LEFT.
	 */
	Image flippedPlayerImage = null;

	/* **** Main Variables **** */

	public boolean running = true;
	/**
	 * Frame count of the previous full second, stored when the second changes in run.
	 */
	private int lastFps = 0;
	/**
	 * Many animations advance only when animTick is even, so they step on about every other frame;
	 * it restarts at 1 each new second.
	 */
	private int animTick = 0; // frames counted in the current second
	/**
	 * Whole seconds since the epoch of the last counter reset; run compares it with
	 * frameStartMillis / 1000 to detect a new second.
	 */
	private long lastSecond = 0;
	/**
	 * Time at the start of the current frame; run busy-waits until 60 ms have passed since this
	 * value.
	 */
	private long frameStartMillis = 0;

	/* * Screens and States * */

	private static final int SPLASH_STATE = 0x100;
	private static final int TITLE_STATE = 0x200;
	private static final int MENU_STATE = 0x300;
	private static final int HELP_STATE = 0x301;
	private static final int OPTIONS_STATE = 0x302;
	private static final int GAME_STATE = 0x400;
	private static final int STORY_STATE = 0x401;
	private static final int LEVEL_LOAD_STATE = 0x402;
	private static final int LEVEL_CLEAR_STATE = 0x403;
	private static final int GAME_OVER_STATE = 0x404;
	private static final int GAME_WIN_STATE = 0x405;

	/**
	 * Screen states tested by both updateState and paint; values are grouped by high byte (0x1xx
	 * splash, 0x2xx title, 0x3xx menu screens, 0x4xx game screens), but the code only compares
	 * them exactly.
	 */
	private int screenState = SPLASH_STATE;

	/* **** Sound **** */
	Player musicPlayer;
	/**
	 * Stored so playerUpdate can call playMusic again when the player cannot be restarted;
	 * playMusic loads the same resource whatever id it gets.
	 */
	int currentMusicId;

	/* * Logo State * */
	private int logoIndex = 0;
	/**
	 * Frames spent on the current splash logo; updateSplash increments it after each update.
	 */
	private int logoTimer = 0;
	private Image[] logoImages = new Image[2];
	/**
	 * Loaded on first use in showTitle; a load failure leaves it null.
	 */
	private Image titleImage = null;
	/**
	 * Loaded once in startMenu; drawBackground draws it with its mirrored copy coverBgFlipped.
	 */
	private Image coverBgImage = null;

	/* Main menu */
	private int menuIndex = 0;
	/**
	 * These constants equal the positions of the items in mainMenuItems, which updateMenu relies
	 * on when it switches on menuIndex.
	 */
	private static final int MENU_NEW_GAME = 0;
	private static final int MENU_CONTINUE = 1;
	private static final int MENU_OPTIONS = 2;
	private static final int MENU_HELP = 3;
	private static final int MENU_EXIT = 4;
	/**
	 * Order must match the MENU_ constants above; up and down wrap around this array's length.
	 */
	private String[] mainMenuItems = { "新的游戏", "继往开来", "游戏设置", "帮助信息",
			"退出游戏" };

	// set when the menu was opened from a running game, which can then be resumed
	private boolean gameResumable = false;

	/* *** Background *** */
	Image coverBgFlipped = null;

	/* Sub State */
	private int subState = 0;

	/* Soft key icons (sprite animations) */
	private static final int HINT_OK = 7;
	/**
	 * Hint icons are animation indexes in the player sprite data drawn by drawHints; 0 means no
	 * icon.
	 */
	private static final int HINT_BACK = 8;
	private static final int HINT_MENU = 9;

	/* Transitions */
	private static final int TRANSITION_FADE = 5;

	// soft key icon positions
	private static final int HINT_B_Y = 196;
	/**
	 * drawSprite subtracts 32 from the y anchor, so y 196 puts the icon's reference point at 164
	 * on the 176 px screen; icon A sits near the right edge and icon B at x 5.
	 */
	private static final int HINT_A_X = 161;
	private static final int HINT_A_Y = 196;

	/* **** Help **** */

	/* topics */
	private final int topicIntro = 0;
	/**
	 * Topic constants equal indexes into helpTopics; when a topic is open, subState holds topic +
	 * 1 so 0 still means the topic list.
	 */
	private final int topicRules = 1;
	private final int topicControls = 2;
	private final int topicCredits = 3;
	private final int topicCount = 4;

	/**
	 * Selected row in the topic list; clamped at both ends rather than wrapping.
	 */
	private int helpTopicIndex = 0;
	/**
	 * Page within the open topic, clamped to 0 .. pages - 1 by updateHelpPage.
	 */
	private int helpTextPage = 0; // page within the topic

	/* Help names */
	private String[] helpTopics = { "游戏简介", "游戏规则", "操作方法", "版权信息" };

	/* help lines */
	private String[][][] helpTexts = new String[helpTopics.length][][];

	/* ** Options ** */

	private boolean soundMuted = false;

	/* ** Story About ** */
	private String[] aboutLines = { "\u4e00\u4e2a\u53e4\u8001\u7684\u4f20\u8bf4\uff0c",
			"\u4f2f\u7235\u7c73\u5c14\u4e3a\u4e86\u6c42\u6d3b", "\u81ea\u5df1\u5fc3\u7231\u7684\u59bb\u5b50\uff0c",
			"\u7518\u613f\u505a\u4e86\u9b54\u9b3c\u7684\u5974", "\u96b6\uff0c\u4ee5\u8fd8\u6765\u548c\u59bb\u5b50",
			"\u7684\u957f\u751f\u4e0d\u8001\uff0c\u4f46\u6bcf", "\u4e00\u5343\u5e74\u8981\u752899\u6761\u65e0",
			"\u8f9c\u7684\u751f\u547d\u6765\u796d\u7940\u9b54", "\u9b3c\uff0c\u730e\u4eba\u4e9a\u5f53\u77e5\u9053",
			"\u6b64\u4e8b\uff0c\u4e3a\u4e86\u5c06\u7c73\u5c14", "\u91cd\u8fd4\u6b63\u9014\uff0c\u51b3\u5b9a\u53bb",
			"\u4ed6\u7684\u5371\u9669\u7684\u57ce\u5821\u529d", "\u8bf4\u4ed6\uff0c\u4ed6\u4f1a\u5728\u57ce\u5821",
			"\u91cc\u9047\u89c1\u4ec0\u4e48\u6837\u7684\u4e8b", "\u60c5\u5462\uff1f" };

	/* ** Scrolling texts ** */
	private int scrollOffset = 0;

	/* ** Level Loading ** */
	Image flippedTilesetImage;
	/**
	 * Gate that lets loadLevel run its body once per visit to LEVEL_LOAD_STATE; updateState sets
	 * it back to true on every GAME_STATE frame, and resetGame and continueGame also arm it.
	 */
	boolean levelLoadArmed = true;

	/* ** Level Clear ** */
	private int clearPhase;
	/**
	 * Frame counter inside the current clear phase; reset when the phase changes.
	 */
	private int clearTimer;

	/* ** Game Win/Over ** */
	private boolean isNewRecord = false;
	/**
	 * Loaded once by showGameOver and drawn by drawGameOver.
	 */
	private Image gameOverImage = null;

	/**
	 * Level index 0 to 3: it selects the map resource, background, tileset and dialogue list, and
	 * level 3 is the last one, after which updateDialogue calls showGameWin instead of nextLevel.
	 */
	private int currentLevel = 0;

	/* **** Hints **** */
	private int hintIconA = 0;
	private int hintIconB = 0;

	/**
	 * HUD frame drawn at the bottom of the screen; drawHud blacks out the empty parts of its
	 * health and magic bars.
	 */
	private Image hudImage;
	/**
	 * Player sprite data indexed [animation][frame][23 values] as filled by loadSpriteData;
	 * besides the player states it holds the magic effect (animation 0), pickups (2 to 5), hint
	 * icons (7 to 9) and the level-up animation 42.
	 */
	private short[][][] spriteFrames = null;

	/**
	 * Directions double as sign multipliers, so x + step * direction moves toward the facing side
	 * and -direction is the opposite side.
	 */
	private static final int LEFT = -1;
	private static final int RIGHT = 1;

	/* Player states (also sprite animation indices) */
	private static final int STATE_IDLE = 10;
	private static final int STATE_WALK = 14;
	private static final int STATE_ATTACK = 18;
	private static final int STATE_MAGIC = 22;
	private static final int STATE_JUMP = 26;
	private static final int STATE_CROUCH = 30;
	private static final int STATE_KNOCKBACK = 34;
	private static final int STATE_DEATH = 38;

	/**
	 * Player states are four apart (10, 14, ... 38) so that adding spriteBase selects one of four
	 * look variants; for example walking with spriteBase 2 draws animation 14 + 2 = 16, while
	 * frame counts are read from the base state's animation.
	 */
	private int playerState = STATE_IDLE;
	private int facingDirection = RIGHT;
	/**
	 * Look variant added to the state when drawing; loadLevel sets it to the level index and the
	 * level clear sequence increments it once.
	 */
	private int spriteBase = 0;

	private byte animFrame = 0;

	/**
	 * World position in pixels; playerY + 10 is the foot point used for landing, and a landed
	 * player sits at playerY = tile row * 16 - 10.
	 */
	private int playerX = 88;
	private int playerY = 40;
	private int tileX = 0;
	private int tileY = 0;
	private int tempX = 0;
	private int tempY = 0;
	/**
	 * Positive means moving up, because applyGravity subtracts it from playerY after lowering it
	 * by 2 each frame.
	 */
	private int verticalSpeed = 0;
	/**
	 * Horizontal pixels moved per frame by walking, jumping and knockback; each entry into those
	 * states sets its own value.
	 */
	private int moveStep = 0;

	/**
	 * Health and magic both range 0 to 48; the HUD draws 3 px per point, so a full bar is 144 px
	 * wide.
	 */
	private int healthValue = MAX_HEALTH;
	private static final int MAX_HEALTH = 48;
	private int magicValue = MAX_MAGIC;
	private static final int MAX_MAGIC = 48;

	/**
	 * Running score; kills, pickups and the win bonus add to it, and nextLevel copies it into
	 * savedScore.
	 */
	private int score = 0;

	// short invulnerability after being hit
	private boolean invulnerable = false;
	/**
	 * Counts frames after landing from a knockback; at 16 invulnerability ends, and drawPlayer
	 * hides the player on odd counts to make it blink.
	 */
	private int invulnerableTimer = 0;

	/**
	 * Melee box as {left reach, right offset, height above, height below}: facing LEFT the box
	 * starts at playerX - 24, facing RIGHT at playerX + 1, and it is 24 + (-1) = 23 px wide and 10
	 * + 6 = 16 px tall starting 10 px above playerY.
	 */
	private static final int[] ATTACK_BOX = { 24, -1, 10, 6 };

	/**
	 * Scratch rectangles {x, y, width, height} shared by all collision code; boxFor returns a new
	 * array that replaces them, while the fixed attack boxes write into hitBox in place.
	 */
	private int[] hitBox = new int[4];
	private int[] playerBox = new int[4];

	private Image playerImage;
	private Image[] enemyImagesBack = new Image[6];
	private Image[] enemyImagesFront = new Image[6];

	/**
	 * Per enemy type: sprite data from e<type>.bin, with the unmirrored sheet in enemyImagesBack
	 * and its mirrored copy in enemyImagesFront; all are loaded on first use by loadLevel and kept
	 * for later levels.
	 */
	private short[][][][] enemySprites = new short[6][][][];
	/**
	 * Each enemy is an int[9] (see addEnemy). States keep the animation index in the low byte
	 * and use the high byte to tell apart states that share an animation. For example, 514 (0x202)
	 * and 770 (0x302) both play animation 2, and 257 (0x101) plays animation 1. Sprite lookups
	 * always use o[1] & 0xff.
	 */
	private Vector enemies = new Vector();

	/**
	 * Enemy attack boxes in the same layout as ATTACK_BOX: 28 + 0 = 28 px wide and 14 + (-6) = 8
	 * px tall, reaching 28 px ahead when facing LEFT.
	 */
	private static final int[] BAT_HIT_BOX = { 28, 0, 14, -6 };
	private static final int[] SPIDER_HIT_BOX = { 28, 0, 14, -6 };

	/**
	 * Set by updateSpider from isPlayerInFront for the spider being updated; other code does not
	 * read it.
	 */
	private boolean playerInFront = false;

	/**
	 * Index into BOSS_POINTS of the point the boss is moving to; charges advance it along the
	 * third column.
	 */
	private int bossMoveIndex = 0;
	/**
	 * Boss waypoints as {x, y, index of the next point}; following the third column from 0 gives
	 * the cycle 0, 2, 1, 3, 0, so charges alternate between the two x 88 points and the two far
	 * points at y 130.
	 */
	private static final int[][] BOSS_POINTS = {
		{ 144, 88, 2 },
		{ 32, 88, 3 },
		{ -160, 130, 1 },
		{ 336, 130, 0 }
	};

	/**
	 * Boss contact box used only while charging: starts 12 px left of the boss on either side, 12
	 * + 12 = 24 px wide, from 4 px above its y and 4 + 8 = 12 px tall.
	 */
	private static final int[] BOSS_HIT_BOX = { 12, 12, 4, 8 };

	/* Level Map */

	private int mapWidth = 40;
	/**
	 * Map size in tiles; the initial values are replaced by the two bytes read in loadLevel.
	 */
	private int mapHeight = 24;
	/**
	 * Camera position in world pixels; cameraX follows the player in updateCameraX, while cameraY
	 * is set only in loadLevel and stays fixed for the level.
	 */
	private int cameraX = 0;
	private int cameraY = 0;
	/**
	 * Parallax offset of the background, always between -(image width) and 0, recomputed from
	 * cameraX.
	 */
	private int bgOffsetX = 0;

	/**
	 * Tile indexes per [row][column]: 0 is empty, 1 to 100 is a tileset index + 1, above 100 is a
	 * mirrored tile at index value - 101.
	 */
	private byte[][] tileMap;
	/**
	 * Collision values per [row][column]; tileAt treats 1 as solid and every other value as open.
	 */
	private byte[][] collisionMap;

	private Image tilesetImage;
	/**
	 * One background and one tileset image per level, all loaded by the constructor and chosen in
	 * loadLevel.
	 */
	private Image[] tilesetImages = new Image[4];

	/**
	 * Scratch values for the tile being drawn in drawTiles: whether it is mirrored, and its index
	 * in the tileset.
	 */
	private int tileFlags;
	private int tileIndex;

	private Image backgroundImage;
	private Image[] backgroundImages = new Image[4];

	/**
	 * Visible tile range computed each frame in drawTiles; the last column is inclusive, the last
	 * row exclusive.
	 */
	private short firstTileX;
	private short lastTileX;
	private short firstTileY;
	private short lastTileY;

	/**
	 * [0] is the largest allowed cameraX and [1] the largest cameraY, both set in loadLevel from
	 * the map size.
	 */
	private short[] cameraLimits = new short[2];

	/**
	 * Scene objects are {type, state, left x, top y, 0}; images are loaded per type from
	 * b<type>.png on first use.
	 */
	private Vector sceneObjects = new Vector();
	/**
	 * Holds six scene object types, indexed by the type read from the map.
	 */
	private Image[] sceneImages = new Image[6];

	/**
	 * Tile coordinates probed under a falling pickup.
	 */
	private int tileHitX;
	private int tileHitY;

	/* Pick ups */

	private Vector pickups = new Vector();
	/**
	 * Pickups are {id, direction, x, y, phase}; effects are {id, direction, x, y, counter}, and
	 * both lists are advanced inside paint rather than in updateGame.
	 */
	private Vector effects = new Vector();

	/**
	 * Progress record 0 stores savedScore and savedLevel as two ints, written by nextLevel and
	 * resetGame and read by continueGame.
	 */
	private int savedScore; // total score saved with the progress record
	private int savedLevel; // level reached, saved with the progress record
	/**
	 * Best total score, kept in record 1 and replaced only by a higher total in showGameWin.
	 */
	private int bestScoreRecord; // best total score
	private boolean savedSoundMuted = false;

	/**
	 * While true, updateState runs updateTransition instead of the screen update and paint draws
	 * the overlay, so gameplay is frozen.
	 */
	private boolean transitionActive = false;
	/**
	 * When true, paint skips the current screen's own draw method and draws only the hints and the
	 * overlay.
	 */
	private boolean transitionDrawOnly = false;
	/**
	 * Selects the overlay: 1 pause, 2 bottom dialogue box, 3 upper dialogue box; any other value
	 * is a timed transition, and drawTransition only draws something for type 7.
	 */
	private int transitionType = 0;

	private int transitionColor = 0;
	/**
	 * Timer advances 4 per frame against a duration of 15, so a timed transition lasts four frames
	 * (4, 8, 12, 16).
	 */
	private int transitionTimer = 0;
	private int transitionDuration = 0;

	/**
	 * The pause overlay has a single item, so pauseSelection stays 0.
	 */
	private String[] pauseItems = { "暂停" };
	private int pauseSelection = 0;

	/* Triggers */

	private Vector triggers = new Vector();

	/**
	 * Set when the boss finishes dying or when pickup 5 is collected; trigger type 3 waits for it.
	 */
	private boolean bossDefeated = false;
	/**
	 * Dialogue strings for the current level, indexed by trigger order: trigger i shows
	 * levelTexts[i].
	 */
	private String[] levelTexts;

	/**
	 * Index into levelTexts of the running dialogue.
	 */
	private int dialogueId = 0;
	/**
	 * Position in the dialogue string where the next page starts; drawDialogueBox advances it as
	 * it lays out rows.
	 */
	private int dialogueCharIndex = 0;
	/**
	 * Set when a new page should be laid out; drawDialogueBox draws a page only while it is set
	 * and clears it afterwards.
	 */
	private boolean dialogueReady = false;
	/**
	 * Set by drawDialogueBox once the end of the string has been laid out, so the next key press
	 * closes the dialogue.
	 */
	private boolean dialogueFinished = false;
	/**
	 * 0 while the box grows, 1 while text pages are shown.
	 */
	private int dialogueStep = 0;
	/**
	 * Frames since the dialogue opened; it counts through both steps and is not reset between
	 * pages.
	 */
	private int dialogueTimer = 0;

	/* Key actions */
	private static final int ACTION_UP = 1;
	/**
	 * Action codes stored in lastKey by keyPressed; 0 means no key is held.
	 */
	private static final int ACTION_DOWN = 2;
	private static final int ACTION_LEFT = 3;
	private static final int ACTION_RIGHT = 4;
	private static final int ACTION_FIRE = 5;
	private static final int ACTION_MAGIC = 6;
	private static final int ACTION_OK = 7;
	private static final int ACTION_BACK = 8;
	private static final int ACTION_JUMP_LEFT = 9;
	private static final int ACTION_JUMP_RIGHT = 10;
	private static final int ACTION_STAR = 11;

	/**
	 * Holds the action of the latest press until a release clears it, so held directions keep a
	 * walk going.
	 */
	private int lastKey = 0;
	/**
	 * Set on each press and cleared by the code that consumes it, so one press triggers one menu
	 * or player action.
	 */
	private boolean keyPending = false;
	/**
	 * Release is applied at the end of updateState, so a key pressed and released between two
	 * frames is still seen for one frame.
	 */
	private boolean keyReleasedFlag = false;

	/***** UTILS *****/

	private void flushScreen() {
		// repaint plus serviceRepaints makes paint run before the update returns, so each update
		// frame is drawn from the game thread in step with the state.
		repaint();
		serviceRepaints();
	}

	/**
	 * Writes to the standard output; used only for the level load failure message.
	 */
	private void log(String s) {
		System.out.println(s);
	}

	/**
	 * Resets the clip to the full screen first so the fill covers the whole screen whatever clip
	 * an earlier draw left.
	 */
	private void clearScreen(int color) {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(color);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Any exception from Thread.sleep, such as an interrupt, is ignored and the sleep just ends
	 * early.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/***** CREATE GAME CANVAS *****/

	public GameCanvas(Main midlet) {

		// Commands are added before anything is loaded so soft keys work from the first frame.
		this.midlet = midlet;
		okCommand = new Command(" ", Command.STOP, 1);
		backCommand = new Command(" ", Command.SCREEN, 1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

		// settings
		loadRecord(2);

		// loadRecord(2) has just copied the stored sound setting into savedSoundMuted when record
		// store "2" has a record; otherwise the false default stays.
		soundMuted = savedSoundMuted;

		hudImage = loadImage("/res/ui.png");
		playerImage = loadImage("/res/player.png");

		// Mirrored player sheet built once here, as drawSprite needs it for every LEFT-facing
		// draw.
		flippedPlayerImage = Image.createImage(playerImage, 0, 0, playerImage.getWidth(), playerImage.getHeight(), 2);

		// Player, pickup, effect and hint animations all come from this one sprite data file.
		spriteFrames = loadSpriteData("/res/player.bin");

		// Backgrounds and tilesets for all four levels are loaded up front; loadLevel only picks
		// the ones for currentLevel.
		for (int i = 0; i < 4; i++) {
			backgroundImages[i] = loadImage("/res/bg" + i + ".png");
			tilesetImages[i] = loadImage("/res/tile" + i + ".png");
		}
		loadLogoImages();
	}

	/**
	 * Routes soft-key commands into keyPressed, so they set lastKey and keyPending exactly like
	 * the raw key codes -7 and -6.
	 */
	public void commandAction(Command c, Displayable s)
	{
		if (c.getCommandType() == Command.STOP)
		{
			keyPressed(-7);
		}
		if (c.getCommandType() == Command.SCREEN)
		{
			keyPressed(-6);
		}
	}

	/***** RUN *****/

	/**
	 * Main loop: one update per frame, at most one frame every 60 ms.
	 */
	public void run() {

		// Loop ends when running is cleared by the menu's exit item, after which the MIDlet is
		// destroyed below.
		while (running) {
			frameStartMillis = System.currentTimeMillis();

			updateState();

			// Frame counter, reset every second
			if (lastSecond < frameStartMillis / 1000L) {
				// On a new second the frames counted so far become lastFps and the counter
				// restarts at 1 for the current frame.
				lastSecond = frameStartMillis / 1000L;
				lastFps = animTick;
				animTick = 1;
			} else {
				animTick++;
			}

			// Wait for the next frame
			while (System.currentTimeMillis() - frameStartMillis < 60L) {
				// sleep(0) yields while waiting, capping the loop at one frame per 60 ms (about 16
				// per second); a frame that took longer starts the next one at once.
				sleep(0L);
			}
		}

		// Reached only after running becomes false; the canvas then asks its MIDlet to shut down.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/***** GAME LOOP *****/

	/**
	 * Called every frame, it updates the current screen.
	 */
	private void updateState() {
		// Exactly one of the screen update or the transition update runs per frame, so a pause or
		// dialogue overlay fully replaces gameplay updates.
		if (!transitionActive) {
			switch (screenState) {
			case SPLASH_STATE:
				updateSplash();
				break;
			case TITLE_STATE:
				updateTitle();
				break;
			case MENU_STATE:
				updateMenu();
				break;
			case HELP_STATE:
				updateHelp();
				break;
			case OPTIONS_STATE:
				updateOptions();
				break;
			case GAME_STATE:
				updateGame();
				// Re-arms level loading after every game frame so the next visit to
				// LEVEL_LOAD_STATE loads a level again.
				levelLoadArmed = true;
				break;
			case STORY_STATE:
				updateStory();
				break;
			case LEVEL_LOAD_STATE:
				// loadLevel keeps being called on later frames but does nothing until
				// levelLoadArmed is set again.
				loadLevel();
				break;
			case LEVEL_CLEAR_STATE:
				updateLevelClear();
				break;
			case GAME_OVER_STATE:
				updateGameOver();
				break;
			case GAME_WIN_STATE:
				updateWinScreen();
				break;
			default:
				break;
			}
		} else {
			updateTransition();
		}

		// Applying the release here, after the update, lets the update see the pressed action at
		// least once before lastKey goes back to 0.
		if (keyReleasedFlag) {
			lastKey = 0;
			keyReleasedFlag = false;
		}
	}

	/***** SOUND *****/

	/**
	 * Implements PlayerListener interface
	 */
	public void playerUpdate(Player player, String event, Object eventData) {

		// Music loops by restarting on END_OF_MEDIA unless sound is muted; other player events are
		// ignored.
		if (!soundMuted) {
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				// Loop music every time it ends
				try {
					player.start();
				} catch (Exception e) {
					// A player that closed itself at its end is opened again.
					playMusic(currentMusicId);
				}
			}
		}

	}

	/**
	 * Play music file
	 * 
	 * @param id
	 */
	public void playMusic(int id) {
		// Closes any current player before creating a new one, so at most one music player exists
		// at a time.
		try {
			if (musicPlayer != null) {
				musicPlayer.close();
				musicPlayer = null;
			}

			this.currentMusicId = id;

			// When muted no player is created and musicPlayer stays null, so no music plays until
			// playMusic is called again unmuted.
			if (!soundMuted) {
				// The resource path does not depend on id, so every call plays the same MIDI file.
				musicPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream("/sound/1.mid"),
						"audio/midi");
				musicPlayer.addPlayerListener(this);
				musicPlayer.realize();

				// realize must come before getControl so the VolumeControl is available; the level
				// is set to the maximum of 100.
				VolumeControl vol = (VolumeControl) musicPlayer
						.getControl("VolumeControl");
				vol.setLevel(100);

				musicPlayer.start();
			}
		} catch (Exception e) { /* Ignore failure */
		}
	}

	/***** DRAW SCREEN *****/

	/**
	 * Called every frame, it draws the current screen.
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {
		// Keeps the Graphics for the draw helpers, which use the field instead of a parameter.
		graphics = g;

		g.setFont(smallFont);

		// Clip reset so a clip left by the previous frame's sprite or tile drawing does not cut
		// off the new screen.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// showGameWin sets the draw-only flag, which skips the screen's own drawing for the length
		// of its transition.
		if (!transitionDrawOnly) {
			switch (screenState) {
			case SPLASH_STATE:
				drawSplash();
				break;
			case TITLE_STATE:
				drawTitle();
				break;
			case MENU_STATE:
				drawMenu();
				break;
			case HELP_STATE:
				drawHelp();
				break;
			case OPTIONS_STATE:
				drawOptions();
				break;
			case GAME_STATE:
				drawGame();
				break;
			case STORY_STATE:
				drawStory();
				break;
			case LEVEL_LOAD_STATE:
				drawLevelIntro();
				break;
			case LEVEL_CLEAR_STATE:
				drawLevelClear();
				break;
			case GAME_OVER_STATE:
				drawGameOver();
				break;
			case GAME_WIN_STATE:
				drawWinScreen();
				break;
			default:
				break;
			}
		}

		// Hints are drawn after the screen so the soft-key icons sit on top of every screen.
		drawHints();

		// Overlay is drawn last so pause and dialogue boxes cover the screen underneath.
		if (transitionActive) {
			drawTransition();
		}
	}

	/***** RESOURCES LOADING *****/

	private void loadLogoImages() {
		// Loads logo_1 and logo_2 into indexes 0 and 1; a failed load leaves that entry null.
		for (int i = 1; i <= 2; i++) {
			logoImages[i - 1] = loadImage("/res/logo_" + i + ".png");
		}
	}

	/***** SCREENS *****/

	// SPLASH

	/** update splash screen */
	private void updateSplash() {
		// Timer values are checked before the increment: the first logo switches on the 20th
		// update, the timer restarts, and the second logo moves on to the title when the timer
		// exceeds 16, about 17 updates later.
		if (logoIndex < 1) // first logo
		{
			if (logoTimer > 18) {
				logoTimer = 0;
				logoIndex++;
			}
		} else if (logoIndex == 1 && logoTimer > 16) // second logo
		{
			showTitle();
		}
		flushScreen();
		logoTimer++;
	}

	/** draw splash screen */
	private void drawSplash() {

		// White background behind the logos; both logos are centered the same way on the 176 px
		// screen.
		clearScreen(0x00FFFFFF);

		if (logoIndex == 0) // Draw logo centered
		{
			graphics.drawImage(logoImages[logoIndex],
					(SCREEN_WIDTH - logoImages[logoIndex].getWidth()) / 2,
					(SCREEN_HEIGHT - logoImages[logoIndex].getHeight()) / 2, 0);

		} else // Draw logo centered
		{
			graphics.drawImage(logoImages[logoIndex],
					(SCREEN_WIDTH - logoImages[logoIndex].getWidth()) / 2,
					(SCREEN_HEIGHT - logoImages[logoIndex].getHeight()) / 2, 0);
		}
	}

	/** call title screen */
	private void showTitle() {
		// Title image is loaded only once; later calls reuse it.
		if (titleImage == null) {

			try {
				titleImage = Image.createImage("/res/cover_title.png");
			} catch (Exception e) { /* Ignore loading failure */
			}
		}
		// Fade transition pauses updates for four frames while the title is already drawn.
		startTransition(TRANSITION_FADE, 0, false);
		screenState = TITLE_STATE;
		// Drops a key pressed during the splash so it does not skip the title screen right away.
		keyPending = false;
	}

	// TITLE

	/** draw title screen */
	private void drawTitle() {

		// Black fill under the title image; the prompt is centered at x 88 near the bottom.
		clearScreen(0x00000000);
		graphics.drawImage(titleImage, 0, 0, 0);

		graphics.setColor(0x00FFFFFF);
		graphics.drawString("按任意键开始", SCREEN_WIDTH / 2, 158, Graphics.HCENTER
				| Graphics.TOP);
	}

	/** update title screen */
	private void updateTitle() {
		// Any key press leaves the title, since lastKey is not checked.
		if (keyPending) {
			startMenu();
		}

		flushScreen();
	}

	// MENU

	/**
	 * draw background image and its mirrored copy
	 */
	private void drawBackground() {
		// Cover image at x 0 with its mirror image right after it, so an image half the screen
		// wide, such as 88 px, fills 0 to 176.
		graphics.drawImage(coverBgImage, 0, 0, 0);

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.clipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.drawImage(coverBgFlipped, coverBgImage.getWidth(), 0, 0);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * start main menu
	 */
	private void startMenu() {

		// Cover background is loaded once, but its mirrored copy is rebuilt on every call.
		if (coverBgImage == null) {
			coverBgImage = loadImage("/res/cover_bg.png");
		}
		coverBgFlipped = Image.createImage(coverBgImage, 0, 0,
				coverBgImage.getWidth(), coverBgImage.getHeight(), 2);

		startTransition(TRANSITION_FADE, 0, false);
		menuIndex = 0;

		screenState = MENU_STATE;

		// A back hint is shown only when the menu was opened from a running game, because only
		// then does BACK return to it.
		if (gameResumable) {
			setHints(HINT_OK, HINT_BACK);
		} else {
			setHints(HINT_OK, 0);
		}

		// Clears the key that opened the menu so it is not read as a menu command.
		keyPending = false;
	}

	/**
	 * draw main menu
	 */
	private void drawMenu() {
		// Items are 16 px apart starting at y 68, so item 2 is drawn at y 100.
		drawBackground();

		graphics.setColor(0x00FFFFFF);

		for (int i = 0; i < mainMenuItems.length; i++) {
			// outline
			graphics.setColor(0x00DF9E64);
			graphics.drawString(mainMenuItems[i], 88, i * 16 + 68,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(mainMenuItems[i], 90, i * 16 + 68,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(mainMenuItems[i], 89, i * 16 + 67,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(mainMenuItems[i], 89, i * 16 + 69,
					Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0);
			graphics.drawString(mainMenuItems[i], 89, i * 16 + 68,
					Graphics.HCENTER | Graphics.TOP);
		}

		graphics.setColor(0x00FFFFFF);
		graphics.drawString(mainMenuItems[menuIndex], 89,
				menuIndex * 16 + 68, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * update main menu
	 */
	private void updateMenu() {
		// Left and up, and right and down, act the same; selection wraps around the item list.
		if (keyPending) {
			switch (lastKey) {
			case ACTION_LEFT:
			case ACTION_UP:
				keyPending = false;
				// Wraps from the first item to the last, for example 0 becomes 4 with five items.
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = mainMenuItems.length - 1;
				}
				break;
			case ACTION_RIGHT:
			case ACTION_DOWN:
				keyPending = false;
				menuIndex++;
				if (menuIndex > mainMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case ACTION_FIRE:
			case ACTION_OK:
				keyPending = false;
				switch (menuIndex) {
				// New game shows the story first; resetGame then clears the saved progress and
				// loads level 0.
				case MENU_NEW_GAME:
					gameResumable = false;
					startNewGame();
					playMusic(1);
					break;
				// Continue loads level and score from record 0, or level 0 with score 0 if nothing
				// is saved.
				case MENU_CONTINUE:
					gameResumable = false;
					continueGame();
					playMusic(1);
					break;
				case MENU_OPTIONS:
					openOptions();
					break;
				case MENU_HELP:
					showHelp();
					break;
				// Ends the run loop, which then destroys the MIDlet.
				case MENU_EXIT:
					running = false;
					break;
				default:
					break;
				}
				break;
			case ACTION_BACK:
				// resume the running game
				if (gameResumable) {
					// Returns to the game directly, with no transition and without reloading,
					// keeping the level state in memory.
					keyPending = false;
					gameResumable = false;
					setHints(HINT_MENU, 0);
					screenState = GAME_STATE;
				}
				break;
			default:
				break;
			}
		}
		flushScreen();
	}

	/**
	 * show help screen
	 */
	private void showHelp() {
		// Resets to the topic list with the first topic selected.
		subState = 0;
		helpTopicIndex = 0;
		startTransition(TRANSITION_FADE, 0, false);
		setHints(HINT_OK, HINT_BACK);
		screenState = HELP_STATE;
	}

	/**
	 * update help screen
	 */
	private void updateHelp() {
		// subState 0 is the topic list; any other value is the page view of topic subState - 1.
		switch (subState) {
		case 0:
			updateHelpTopics();
			break;
		default:
			updateHelpPage();
			break;
		}
		flushScreen();
	}

	/**
	 * update topic list, opening the selected topic
	 */
	private void updateHelpTopics() {
		// Each press is consumed here whatever its action.
		if (keyPending) {
			keyPending = false;
			if (lastKey == ACTION_UP) {
				// Up and down stop at the ends of the list instead of wrapping.
				if (helpTopicIndex > 0) {
					helpTopicIndex--;
				}
			} else if (lastKey == ACTION_DOWN) {
				if (helpTopicIndex < helpTopics.length - 1) {
					helpTopicIndex++;
				}
			} else if (lastKey == ACTION_FIRE || lastKey == ACTION_OK) {
				// Copies the chosen topic's pages into helpTexts at fixed sizes (intro 3, rules 9,
				// controls 2, credits 1, each seven lines); if a source array were shorter, the
				// exception skips the lines below and the topic list stays open.
				try {
					switch (helpTopicIndex) {
					case topicIntro:
						helpTexts[helpTopicIndex] = new String[3][];
						for (int j = 0; j < helpTexts[helpTopicIndex].length; j++) {
							helpTexts[helpTopicIndex][j] = new String[7];
							for (int x = 0; x < helpTexts[helpTopicIndex][j].length; x++) {
								helpTexts[helpTopicIndex][j][x] = introText[j][x];
							}
						}
						break;
					case topicRules:
						helpTexts[helpTopicIndex] = new String[9][];
						for (int j = 0; j < helpTexts[helpTopicIndex].length; j++) {
							helpTexts[helpTopicIndex][j] = new String[7];
							for (int x = 0; x < helpTexts[helpTopicIndex][j].length; x++) {
								helpTexts[helpTopicIndex][j][x] = ruleText[j][x];
							}
						}
						break;
					case topicControls:
						helpTexts[helpTopicIndex] = new String[2][];
						for (int j = 0; j < helpTexts[helpTopicIndex].length; j++) {
							helpTexts[helpTopicIndex][j] = new String[7];
							for (int x = 0; x < helpTexts[helpTopicIndex][j].length; x++) {
								helpTexts[helpTopicIndex][j][x] = controlText[j][x];
							}
						}
						break;
					case topicCredits:
						helpTexts[helpTopicIndex] = new String[1][];
						for (int j = 0; j < helpTexts[helpTopicIndex].length; j++) {
							helpTexts[helpTopicIndex][j] = new String[7];
							for (int x = 0; x < helpTexts[helpTopicIndex][j].length; x++) {
								helpTexts[helpTopicIndex][j][x] = creditsText[x];
							}
						}
						break;
					default:
						break;
					}
					// Page view opens at the first page; subState topic + 1 keeps 0 free for the
					// list.
					helpTextPage = 0;
					subState = helpTopicIndex + 1;
					setHints(0, HINT_BACK);
				} catch (Exception e) { /* Ignore failure */
				}
			} else if (lastKey == ACTION_BACK) {
				startMenu();
			}
		}
	}

	/**
	 * update text pages
	 */
	private void updateHelpPage() {
		// Up and down move between pages within 0 .. pages - 1; BACK drops the copied pages and
		// returns to the topic list.
		if (keyPending) {
			keyPending = false;
			if (lastKey == ACTION_UP) {
				if (helpTextPage > 0) {
					helpTextPage--;
				}
			} else if (lastKey == ACTION_DOWN) {
				if (helpTextPage < helpTexts[helpTopicIndex].length - 1) {
					helpTextPage++;
				}
			} else if (lastKey == ACTION_BACK) {
				helpTexts[helpTopicIndex] = null;
				showHelp();
			}
		}
	}

	/**
	 * draw help screen
	 */
	private void drawHelp() {
		// Topics are drawn 18 px apart from y 70, with the selected one redrawn in gray over the
		// white list.
		drawBackground();

		graphics.setColor(0x00FFFFFF);
		switch (subState) {
		case 0:
			for (int i = 0; i < helpTopics.length; i++) {
				graphics.drawString(helpTopics[i], SCREEN_WIDTH / 2, 70 + i * LINE_HEIGHT,
						Graphics.HCENTER | Graphics.TOP);
			}

			graphics.setColor(0x00888888);
			graphics.drawString(helpTopics[helpTopicIndex], SCREEN_WIDTH / 2,
					70 + helpTopicIndex * LINE_HEIGHT, Graphics.HCENTER
							| Graphics.TOP);
			break;
		default:
			for (int i = 0; i < helpTexts[helpTopicIndex][helpTextPage].length; i++) {
				graphics.drawString(helpTexts[helpTopicIndex][helpTextPage][i],
						28, 52 + i * LINE_HEIGHT - LINE_HEIGHT, 0);
			}
			break;
		}
	}

	/**
	 * open settings screen
	 */
	private void openOptions() {
		// Only an OK hint is shown because the options screen is left only through FIRE or OK.
		startTransition(TRANSITION_FADE, 0, false);
		setHints(HINT_OK, 0);
		screenState = OPTIONS_STATE;
	}

	/**
	 * draw settings screen
	 */
	private void drawOptions() {
		// Shows the current in-memory setting, which updateOptions toggles before it is saved.
		drawBackground();

		graphics.setColor(0x00FFFFFF);

		if (soundMuted) {
			graphics.drawString("音效：< 关闭 >", SCREEN_WIDTH / 2, 80, Graphics.HCENTER
					| Graphics.TOP);
		} else {
			graphics.drawString("音效：< 开启 >", SCREEN_WIDTH / 2, 80, Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	/**
	 * update settings screen
	 */
	private void updateOptions() {
		// Left or right flip the setting at once; FIRE or OK store it in record 2 and go back to
		// the menu.
		if (keyPending) {
			switch (lastKey) {
			case ACTION_LEFT:
			case ACTION_RIGHT:
				keyPending = false;
				soundMuted = !soundMuted;
				break;
			case ACTION_FIRE:
			case ACTION_OK:
				keyPending = false;
				// The setting is stored through savedSoundMuted, the field that record 2 holds.
				savedSoundMuted = soundMuted;
				saveRecord(2);
				startMenu();
				break;
			default:
				break;
			}
		}
		flushScreen();
	}

	// STORY

	/**
	 * start story screen
	 */
	private void startNewGame() {
		// Story scroll restarts from the bottom each time a new game begins.
		scrollOffset = 0;
		startTransition(TRANSITION_FADE, 0, false);
		setHints(0, 0);
		screenState = STORY_STATE;
	}

	/**
	 * update story screen
	 */
	private void updateStory() {
		// Scrolls 1 px per frame; with 15 lines the text block is 15 * 18 + 80 = 350 px, so the
		// story ends on its own at offset 351, about 21 seconds at 60 ms per frame.
		scrollOffset++;
		if (aboutLines.length * LINE_HEIGHT + 80 - scrollOffset < 0) {
			resetGame();
		}

		// BACK skips the rest of the story and starts the game.
		if (keyPending && lastKey == ACTION_BACK) {
			keyPending = false;
			resetGame();
		}
		flushScreen();
	}

	/**
	 * draw story screen
	 */
	private void drawStory() {
		// Clip limits the text to a band from y 52 to y 146 over the background.
		drawBackground();

		graphics.setColor(0x00FFFFFF);

		graphics.setClip(0, 52, SCREEN_WIDTH, 94);

		for (int i = 0; i < aboutLines.length; i++) {
			// Line i starts at y 178 + 18 i and moves up with scrollOffset, so the first line
			// enters the band at offset 32.
			graphics.drawString(aboutLines[i], 26, 178 - scrollOffset + i * LINE_HEIGHT, 0);
		}
	}

	// LEVEL INTRO

	/**
	 * open level loading screen
	 */
	private void openLevelLoad() {
		// Hints are cleared for the loading screen; loadLevel sets the game hints when done.
		startTransition(TRANSITION_FADE, 0, false);
		setHints(0, 0);
		screenState = LEVEL_LOAD_STATE;
	}

	/**
	 * load the current level from its map file
	 */
	private void loadLevel() {
		// Runs its body only when armed and disarms itself at once, so repeated calls while in
		// LEVEL_LOAD_STATE load the map once.
		if (levelLoadArmed) {
			levelLoadArmed = false;

			sleep(100L);

			// clear level data
			tileMap = null;
			// Previous level data is dropped and garbage collection requested before the new
			// arrays are allocated.
			collisionMap = null;
			levelTexts = null;
			sceneObjects.removeAllElements();
			pickups.removeAllElements();
			triggers.removeAllElements();
			enemies.removeAllElements();
			System.gc();

			try {
				DataInputStream is = new DataInputStream(getClass().getResourceAsStream(
						"/res/" + currentLevel + ".map"));
				// Level assets were preloaded in the constructor; only the mirrored tileset is
				// built here, for tiles stored with values above 100.
				backgroundImage = backgroundImages[currentLevel];
				tilesetImage = tilesetImages[currentLevel];
				flippedTilesetImage = Image.createImage(tilesetImage, 0, 0,
						tilesetImage.getWidth(), tilesetImage.getHeight(), 2);

				// level width and height
				is.skip(2L);
				// Map format: two skipped bytes, then one byte each for width and height in tiles,
				// so maps are at most 255 by 255.
				mapWidth = is.read();
				mapHeight = is.read();

				// load tile map
				tileMap = new byte[mapHeight][mapWidth];

				// Tile bytes follow row by row, width times height of them, followed by the
				// collision bytes in the same order.
				for (int j = 0; j < mapHeight; j++)
					for (int i = 0; i < mapWidth; i++)
						tileMap[j][i] = (byte) is.read();

				// load collision map
				collisionMap = new byte[mapHeight][mapWidth];

				for (int j = 0; j < mapHeight; j++)
					for (int i = 0; i < mapWidth; i++)
						collisionMap[j][i] = (byte) is.read();

				// load scene objects
				short num = is.readShort();
				// Each scene object is four shorts: type, state + 1, center x and bottom y; Java
				// evaluates arguments left to right, so the reads follow the file order.
				for (int i = 0; i < num; i++) {
					addSceneObject(is.readShort(), is.readShort() - 1,
							is.readShort(), is.readShort());
				}

				// load pickups
				num = is.readShort();
				// Each pickup is four shorts: id, direction + 1, x and y + 10, so a stored
				// direction 0 becomes LEFT and 2 becomes RIGHT.
				for (int i = 0; i < num; i++) {
					addPickup(is.readShort(), is.readShort() - 1,
							is.readShort(), is.readShort() - 10);
				}

				// load enemies
				num = is.readShort();
				// Each enemy is six shorts: type, state, direction + 1, x, y + 10 and hit points.
				for (int i = 0; i < num; i++) {
					short id = is.readShort();
					// Images and sprite data for a type are loaded the first time that type
					// appears and kept for later levels.
					if (enemyImagesBack[id] == null) {
						enemyImagesBack[id] = loadImage("/res/e" + id + ".png");
						enemyImagesFront[id] = Image.createImage(
								enemyImagesBack[id], 0, 0,
								enemyImagesBack[id].getWidth(),
								enemyImagesBack[id].getHeight(), 2);
						enemySprites[id] = loadSpriteData("/res/e" + id
								+ ".bin");
					}

					// The id was already read above, so the next five shorts fill state,
					// direction, position and hit points.
					addEnemy(id, is.readShort(), is.readShort() - 1,
							is.readShort(), is.readShort() - 10, is.readShort());
				}

				// load player data
				playerX = is.readShort();
				playerY = is.readShort() - 10;
				facingDirection = is.readShort() - 1;
				healthValue = MAX_HEALTH;
				magicValue = MAX_MAGIC;
				playerState = STATE_IDLE;
				animFrame = 0;
				// The look variant follows the level, so a continued game shows the same variant
				// the level clear sequence reached.
				spriteBase = currentLevel;
				bossDefeated = false;

				// load triggers
				num = is.readShort();
				// A trigger's dialogue index is its position in the file, so trigger i shows
				// levelTexts[i].
				for (int i = 0; i < num; i++) {
					addTrigger(is.readShort(), i, is.readShort(),
							is.readShort());
				}

				// load dialogues, one per trigger
				switch (currentLevel) {
				case 0:
					levelTexts = new String[12];
					for (int i = 0; i < num; i++) {
						levelTexts[i] = dialogueLines[currentLevel][i];
					}
					break;
				case 1:
					levelTexts = new String[3];
					for (int i = 0; i < num; i++) {
						levelTexts[i] = dialogueLines[currentLevel][i];
					}
					break;
				case 2:
					levelTexts = new String[3];
					for (int i = 0; i < num; i++) {
						levelTexts[i] = dialogueLines[currentLevel][i];
					}
					break;
				case 3:
					levelTexts = new String[7];
					for (int i = 0; i < num; i++) {
						levelTexts[i] = dialogueLines[currentLevel][i];
					}
					break;
				default:
					break;
				}

				is.close();
			} catch (Exception e) { /* Ignore loading failure */
				// Any read failure is reported here and loading continues with whatever data was
				// read.
				log("error");
			}

			// For a 40 tile wide map the largest cameraX is 40 * 16 - 176 = 464; the y limit is
			// (height - 8) * 16.
			cameraLimits[0] = (short) (mapWidth * 16 - SCREEN_WIDTH);
			cameraLimits[1] = (short) ((mapHeight - 8) * 16);

			// Puts the player 85 px from the left edge when facing left and 48 px when facing
			// right, the same targets updateCameraX eases toward.
			cameraX = (facingDirection == LEFT) ? playerX - 85 : playerX - 48;

			// cameraY is fixed for the level; for 24 rows it is 24 * 16 - 160 = 224, below the
			// limit of 256.
			cameraY = mapHeight * 16 - 160;
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > cameraLimits[0]) {
				cameraX = cameraLimits[0];
			}

			if (cameraY > cameraLimits[1]) {
				cameraY = cameraLimits[1];
			}

			// Background scrolls at a third of the camera speed and wraps by its width; cameraX
			// 300 with a 176 px image gives 100 and then -100.
			bgOffsetX = cameraX / 3;
			bgOffsetX = -bgOffsetX % backgroundImage.getWidth();

			// The game hint and a fade are set before switching, so play starts after four frozen
			// frames.
			setHints(HINT_MENU, 0);

			/* Switch to game */
			startTransition(TRANSITION_FADE, 0, false);
			screenState = GAME_STATE;
		}
	}

	/**
	 * draw level loading screen
	 */
	private void drawLevelIntro() {
		// Shows the level number as currentLevel + 1 and a loading message while loadLevel runs.
		drawBackground();

		graphics.setColor(0x00FFFFFF);

		graphics.drawString("第" + (currentLevel + 1) + "关", SCREEN_WIDTH / 2, 80,
				Graphics.HCENTER | Graphics.TOP);

		graphics.drawString("游戏载入中", SCREEN_WIDTH / 2, 100,
				Graphics.HCENTER | Graphics.TOP);
	}

	// LEVEL CLEAR

	/**
	 * save progress and show the level clear screen
	 */
	private void nextLevel() {
		// Level is incremented before saving, so Continue resumes at the next level with the score
		// earned so far.
		currentLevel++;

		savedScore = score;
		savedLevel = currentLevel;

		saveRecord(0);

		startTransition(TRANSITION_FADE, 0, false);
		setHints(0, 0);

		clearPhase = 0;
		clearTimer = 0;
		screenState = LEVEL_CLEAR_STATE;
	}

	/**
	 * update level clear screen
	 */
	private void updateLevelClear() {
		// Phase 0 waits 13 frames, phase 1 steps animation 42 on even ticks, phase 2 shows the
		// message for 21 frames, and phase 3 starts loading the next level.
		switch (clearPhase) {
		case 0:
			clearTimer++;
			if (clearTimer > 12) {
				clearTimer = 0;
				clearPhase = 1;
			}
			break;
		case 1:
			// level up animation
			if (animTick % 2 == 0) {
				clearTimer++;
				// When the level-up animation ends the look variant is incremented, so the idle
				// sprite drawn behind it changes from then on.
				if (clearTimer >= spriteFrames[42].length) {
					clearPhase = 2;
					clearTimer = 0;
					spriteBase++;
				}
			}
			break;
		case 2:
			clearTimer++;
			if (clearTimer > 20) {
				clearTimer = 0;
				clearPhase = 3;
			}
			break;
		case 3:
			keyPending = false;
			// levelLoadArmed is still true from the last game frame, so the next level loads on
			// arrival.
			openLevelLoad();
			break;
		default:
			break;
		}
		flushScreen();
	}

	/**
	 * draw level clear screen
	 */
	private void drawLevelClear() {
		drawBackground();

		graphics.setColor(0x00FFFFFF);
		graphics.drawString("恭喜过关", SCREEN_WIDTH / 2, 60,
				Graphics.HCENTER | Graphics.TOP);

		// Idle player is drawn centered with the current look variant; in phase 1 the level-up
		// animation is drawn over it.
		drawSprite(88, 96, RIGHT, spriteFrames, STATE_IDLE + spriteBase, 0, playerImage);

		switch (clearPhase) {
		case 1:
			drawSprite(88, 96, RIGHT, spriteFrames, 42, clearTimer, playerImage);
			break;
		case 2:
			graphics.drawString("人物等级提升", SCREEN_WIDTH / 2, 116,
					Graphics.HCENTER | Graphics.TOP);
			break;
		default:
			break;
		}
	}

	// GAME WIN

	/**
	 * last level cleared
	 */
	private void showGameWin() {
		// Adds a 5000 point bonus for clearing the last level; the running score already includes
		// the saved progress score.
		score += 5000;
		isNewRecord = false;

		// The running score already holds the saved progress score.
		savedScore = score;

		// Reads the best score before comparing; with no record stored the previous in-memory
		// value is kept.
		loadRecord(1);

		// The total is saved as the best record only when it beats the stored one.
		if (savedScore > bestScoreRecord) {
			bestScoreRecord = savedScore;

			saveRecord(1);

			isNewRecord = true;
		}

		setHints(0, HINT_BACK);
		// Type 6 has no overlay drawing and the draw-only flag is set, so for four frames paint
		// shows only the hints before the win screen appears.
		startTransition(6, 0, true);
		screenState = GAME_WIN_STATE;
	}

	/**
	 * update win screen
	 */
	private void updateWinScreen() {
		// Only BACK leaves the win screen.
		if (keyPending && lastKey == ACTION_BACK) {
			keyPending = false;
			startMenu();
		}
		flushScreen();
	}

	/**
	 * draw win screen
	 */
	private void drawWinScreen() {
		drawBackground();

		graphics.setColor(0x00FFFFFF);
		graphics.drawString("游戏胜利", SCREEN_WIDTH / 2, 70,
				Graphics.HCENTER | Graphics.TOP);
		// Shows the total labeled as a new record when it beat the stored best score.
		if (isNewRecord) {
			graphics.drawString("新纪录:" + savedScore, SCREEN_WIDTH / 2, 88,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString("总分:" + savedScore, SCREEN_WIDTH / 2, 88,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	// GAME OVER

	/**
	 * player died
	 */
	private void showGameOver() {
		// Game over image is loaded on first use and kept.
		if (gameOverImage == null) {
			gameOverImage = loadImage("/res/game_over.png");
		}

		startTransition(TRANSITION_FADE, 0, false);
		screenState = GAME_OVER_STATE;
	}

	/**
	 * update game over screen
	 */
	private void updateGameOver() {
		// No flushScreen here: the game over screen is painted by the fade's repaints and by
		// system repaints.
		if (keyPending && (lastKey == ACTION_FIRE || lastKey == ACTION_OK)) {
			keyPending = false;
			// Disarming the loader lets continueGame keep the level 3 data already in memory
			// instead of reloading the map.
			levelLoadArmed = false;
			startMenu();
		}
	}

	/**
	 * draw game over screen
	 */
	private void drawGameOver() {
		// Red heading with the image centered 30 px below the screen center.
		drawBackground();

		graphics.setColor(0x00FF0000);
		graphics.drawString("游戏结束", SCREEN_WIDTH / 2, 60,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(gameOverImage,
				(SCREEN_WIDTH - gameOverImage.getWidth()) / 2,
				(SCREEN_HEIGHT - gameOverImage.getHeight()) / 2 + 30, 0);
	}

	// GAME RESET

	/**
	 * reset progress and start from the first level
	 */
	private void resetGame() {
		// Progress record is reset to level 0 and score 0 before the first level loads.
		savedScore = 0;
		savedLevel = 0;

		saveRecord(0);

		currentLevel = 0;
		score = 0;
		levelLoadArmed = true;
		openLevelLoad();
	}

	/**
	 * continue game from the saved progress
	 */
	private void continueGame() {
		// Defaults are set first because loadRecord leaves the fields unchanged when nothing is
		// stored.
		savedScore = 0;
		savedLevel = 0;

		loadRecord(0);

		currentLevel = savedLevel;

		score = savedScore;

		openLevelLoad();

		// After a game over on level 3 the loader is disarmed, so the map, enemies and player
		// position in memory are kept and only facing, health, magic, state, look and boss flag
		// are reset before play resumes.
		if (!levelLoadArmed && currentLevel == 3) {

			facingDirection = RIGHT;
			healthValue = MAX_HEALTH;
			magicValue = MAX_MAGIC;
			playerState = STATE_IDLE;
			animFrame = 0;
			spriteBase = currentLevel;
			bossDefeated = false;

			screenState = GAME_STATE;
		} else {
			// Any other case arms the loader, so LEVEL_LOAD_STATE reads the saved level from its
			// map.
			levelLoadArmed = true;
		}

	}

	// GAMEPLAY

	/**
	 * update gameplay
	 */
	private void updateGame() {
		// Order matters: the camera follows the previous position, then the player and enemies
		// move, then triggers are checked against the new positions.
		updateCameraX();
		updatePlayer();
		updateEnemies();

		// When a trigger starts a dialogue the rest of the frame is skipped, and the dialogue
		// overlay takes over the next frames.
		if (checkTriggers()) {
			return;
		}

		// BACK opens the pause overlay; OK opens the main menu with the game marked as resumable.
		if (keyPending) {
			if (lastKey == ACTION_BACK) {
				keyPending = false;
				openPauseMenu();
			} else if (lastKey == ACTION_OK) {
				keyPending = false;
				gameResumable = true;
				startMenu();
			}
		}

		flushScreen();
	}

	/**
	 * draw gameplay
	 */
	private void drawGame() {
		// Pickups and effects are moved as well as drawn inside paint, so they advance once per
		// repaint rather than in updateGame.
		drawTiles();
		updatePickups();
		drawPlayer();
		drawEnemies();
		updateEffects();
		drawHud();
	}

	/**
	 * draw a frame of the player sprite sheet, used for the soft key icons
	 * 
	 * @param x
	 * @param y
	 * @param state
	 * @param facingDirection
	 */
	public void drawPlayerSprite(int x, int y, int state, int facingDirection) {
		// Facing LEFT uses the mirrored sheet, because drawSprite reads mirrored source positions
		// for that direction.
		if (facingDirection == RIGHT) {
			drawSprite(x, y, facingDirection, spriteFrames, state, 0, playerImage);
		} else {
			drawSprite(x, y, facingDirection, spriteFrames, state, 0, flippedPlayerImage);
		}
	}

	/**
	 * Icon values are player animation indexes; 0 hides that icon.
	 */
	private void setHints(int a, int b) {
		hintIconA = a;
		hintIconB = b;
	}

	/**
	 * draw soft key icons
	 */
	private void drawHints() {
		// Icons are always drawn facing RIGHT, A near the right edge and B at x 5.
		if (hintIconA != 0) {
			drawPlayerSprite(HINT_A_X, HINT_A_Y, hintIconA, RIGHT);
		}
		if (hintIconB != 0) {
			drawPlayerSprite(5, HINT_B_Y, hintIconB, RIGHT);
		}
	}

	/**
	 * draw hud
	 */
	private void drawHud() {
		// HUD is anchored to the bottom edge and the score is right-aligned 4 px from the right
		// edge.
		graphics.drawImage(hudImage, 0, SCREEN_HEIGHT - hudImage.getHeight(), 0);

		// Draw score text
		graphics.setColor(0x00FFFFFF);
		graphics.drawString(score + "", SCREEN_WIDTH - 4, 4, Graphics.RIGHT
				| Graphics.TOP);

		// Cover the empty part of the health and magic bars
		graphics.setColor(0x00000000);
		// Bars start at x 16 with 3 px per point; with health 30 the black fill starts at x 106
		// and is 54 px wide, leaving 90 px of bar visible.
		graphics.fillRect(16 + healthValue * 3, 141, (MAX_HEALTH - healthValue) * 3,
				9);
		graphics.fillRect(16 + magicValue * 3, 154,
				(MAX_MAGIC - magicValue) * 3, 9);
	}

	// PLAYER UPDATE

	/**
	 * update player
	 */
	private void updatePlayer() {
		// Invulnerability lasts 16 frames and then resets its timer for the next hit.
		if (invulnerable) {
			invulnerableTimer++;
			if (invulnerableTimer == 16) {
				invulnerable = false;
				invulnerableTimer = 0;
			}
		}

		switch (playerState) {
		case STATE_IDLE:
			updateIdle();
			break;
		case STATE_WALK:
			updateWalk();
			break;
		case STATE_ATTACK:
			updateAttack();
			break;
		case STATE_MAGIC:
			updateMagic();
			break;
		case STATE_JUMP:
			updateJump();
			break;
		case STATE_CROUCH:
			updateCrouch();
			break;
		case STATE_KNOCKBACK:
			updateKnockback();
			break;
		case STATE_DEATH:
			updateDeath();
			break;
		default:
			break;
		}
	}

	/**
	 * update idle
	 */
	private void updateIdle() {
		// Idle always shows frame 0 and starts other states from the pending key.
		animFrame = 0;

		if (keyPending) {
			// Walk keys do not clear keyPending, because walking continues while lastKey still
			// holds the direction.
			if (lastKey == ACTION_LEFT) {
				/* Walk left */
				facingDirection = LEFT;
				moveStep = 2;
				playerState = STATE_WALK;
			} else if (lastKey == ACTION_RIGHT) {
				/* Walk right */
				facingDirection = RIGHT;
				moveStep = 2;
				playerState = STATE_WALK;
			} else if (lastKey == ACTION_UP) {
				/* Jump up */
				keyPending = false;
				// A straight jump starts with speed 12, which rises 10 + 8 + 6 + 4 + 2 = 30 px
				// before falling.
				playerState = STATE_JUMP;
				moveStep = 0;
				verticalSpeed = 12;
			} else if (lastKey == ACTION_JUMP_LEFT) {
				keyPending = false;
				playerState = STATE_JUMP;
				facingDirection = LEFT;
				tileX = (playerX - 10) / 16;
				tileY = playerY / 16;
				if (tileAt(tileX, tileY) < 4
						&& tileAt(tileX, tileY - 1) < 4) {
					moveStep = 4;
				} else {
					moveStep = 2;
				}
				verticalSpeed = 12;
			} else if (lastKey == ACTION_JUMP_RIGHT) {
				keyPending = false;
				playerState = STATE_JUMP;
				facingDirection = RIGHT;
				tileX = (playerX + 10) / 16;
				tileY = playerY / 16;
				if (tileAt(tileX, tileY) < 4
						&& tileAt(tileX, tileY - 1) < 4) {
					moveStep = 4;
				} else {
					moveStep = 2;
				}
				verticalSpeed = 12;
			} else if (lastKey == ACTION_DOWN) {
				/* Crouch */
				keyPending = false;
				playerState = STATE_CROUCH;
			} else if (lastKey == ACTION_FIRE) {
				/* attack */
				keyPending = false;
				playerState = STATE_ATTACK;
			} else if (lastKey == ACTION_MAGIC) {
				/* Magic */
				keyPending = false;
				// Magic needs at least 10 points, which updateMagic spends; with less the key is
				// consumed and nothing happens.
				if (magicValue >= 10) {
					playerState = STATE_MAGIC;
				}
			}
		}
	}

	/**
	 * update walking while a direction key is held
	 */
	private void updateWalk() {
		// Walking stops as soon as the held direction is released or replaced by another action.
		if (lastKey != ACTION_LEFT && lastKey != ACTION_RIGHT) {
			animFrame = 0;
			playerState = STATE_IDLE;
			return;
		}

		// Probes the column 4 px beyond the next step, so with moveStep 2 facing RIGHT it checks
		// playerX + 6; both the body and head rows must be free to move.
		tileX = (playerX + (moveStep + 4) * facingDirection) / 16;
		tileY = playerY / 16;
		if (tileAt(tileX, tileY) < 4
				&& tileAt(tileX, tileY - 1) < 4) {
			moveHorizontal(facingDirection * moveStep);
		}

		// nothing solid under either foot -> start falling
		tileX = (playerX - 4 * facingDirection) / 16;
		// Feet are checked 4 px to each side of playerX, and the walk turns into a fall only when
		// neither has solid ground in the row below.
		tempX = (playerX + 4 * facingDirection) / 16;

		if (tileAt(tileX, tileY + 1) < 4
				&& tileAt(tempX, tileY + 1) < 4) {
			// Entering the jump at frame 1 with speed 0 skips the rise: the first gravity step
			// makes the speed -2, which at once switches to falling, drifting 1 px per frame.
			animFrame = 1;
			moveStep = 1;
			verticalSpeed = 0;
			playerState = STATE_JUMP;
			return;
		}

		// Walk frames advance on even ticks and loop over the base walk animation's frame count.
		if (animTick % 2 == 0) {
			animFrame++;
			if (animFrame >= spriteFrames[playerState & 0xff].length) {
				animFrame = 0;
			}
		}
	}

	/**
	 * apply gravity to move player down
	 */
	private void applyGravity() {
		// Speed drops by 2 every frame and has no limit, so a fall speeds up until it lands.
		verticalSpeed -= 2;
		playerY -= verticalSpeed;

		// fell out of the map
		if (playerY > mapHeight * 16 + 64) {
			// Leaving the map by more than 64 px below its bottom ends the game.
			showGameOver();
		}
	}

	/**
	 * try horizontal movement checking collisions
	 * 
	 * @param dir
	 */
	private void tryMove(int dir) {
		// Unlike walking, the probe uses only moveStep without the 4 px margin, and both body and
		// head rows must be free.
		tileX = (playerX + moveStep * dir) / 16;
		tileY = playerY / 16;
		if (tileAt(tileX, tileY) < 4
				&& tileAt(tileX, tileY - 1) < 4) {
			moveHorizontal(dir * moveStep);
		}
	}

	/**
	 * update jump arc
	 */
	private void updateJump() {
		switch (animFrame) {
		// Frame 0 lasts one update before any movement starts.
		case 0:
			animFrame++;
			break;
		// Rising ends once the speed is within 3 of zero, so a jump from 12 turns at speed 2.
		case 1: // rising
			tryMove(facingDirection);

			applyGravity();

			if (Math.abs(verticalSpeed) < 4) {
				animFrame = 2;
			}
			break;
		// Gravity is applied before the sideways move, then the foot point playerY + 10 is tested
		// for landing.
		case 2: // falling
			applyGravity();
			tryMove(facingDirection);

			tileX = playerX / 16;
			tileY = (playerY + 10) / 16;

			// Landing snaps the player so the foot point rests on the tile top, for example row 8
			// gives playerY 118.
			if (tileAt(tileX, tileY) >= 4) { // Solid tile -> land
				playerY = tileY * 16 - 10;
				animFrame = 3;
			}
			break;
		// One landing frame, then back to idle.
		case 3:
			animFrame = 0;
			playerState = STATE_IDLE;
			break;
		default:
			break;
		}
	}

	/**
	 * update crouch
	 */
	private void updateCrouch() {
		// Crouching lasts until a walk key or up is pressed; other keys are ignored.
		if (keyPending) {
			if (lastKey == ACTION_LEFT) {
				facingDirection = LEFT;
				moveStep = 2;
				playerState = STATE_WALK;
			} else if (lastKey == ACTION_RIGHT) {
				facingDirection = RIGHT;
				moveStep = 2;
				playerState = STATE_WALK;
			} else if (lastKey == ACTION_UP) {
				/* Stand up */
				keyPending = false;
				playerState = STATE_IDLE;
			}
		}
	}

	/**
	 * update attack
	 */
	private void updateAttack() {
		// Attack frames advance on even ticks; frame 1 never hits, and every frame from 2 until
		// the end tests the attack box once.
		if (animTick % 2 == 0) {
			animFrame++;

			if (animFrame != 1) {
				if (animFrame >= spriteFrames[playerState & 0xff].length) {
					animFrame = 0;
					playerState = STATE_IDLE;
				} else if (animFrame > 1) {

					/* Check collision with enemies */

					tileX = (facingDirection == LEFT) ? playerX - ATTACK_BOX[0]
							: playerX - ATTACK_BOX[1];
					// Box starts 10 px above playerY and is 23 by 16 px, placed left or right of
					// the player by ATTACK_BOX.
					tileY = playerY - ATTACK_BOX[2];
					tempX = ATTACK_BOX[0] + ATTACK_BOX[1];
					tempY = ATTACK_BOX[2] + ATTACK_BOX[3];
					hitEnemies(tileX, tileY, tempX, tempY);
				}
			}
		}
	}

	/**
	 * update knockback after a hit
	 */
	private void updateKnockback() {

		// Knockback applies gravity from speed 6 (up 4, then up 2, then down) and moves the player
		// away from the facing side at moveStep 4.
		applyGravity();
		tryMove(-facingDirection);

		tileX = playerX / 16;
		tileY = (playerY + 10) / 16;

		// Landing ends the knockback and starts the 16-frame invulnerability.
		if (tileAt(tileX, tileY) >= 4) { // Solid tile -> land
			playerY = tileY * 16 - 10;
			animFrame = 0;
			playerState = STATE_IDLE;
			invulnerable = true;
		}
	}

	/**
	 * update death state
	 */
	private void updateDeath() {
		// A dead player goes to the game over screen on the next update after the fatal hit.
		showGameOver();
	}

	/**
	 * update magic state
	 */
	private void updateMagic() {
		// On frame 2 the cost is taken and a magic shot starts 18 px ahead and 12 px above
		// playerY; the state ends after the last frame.
		if (animTick % 2 == 0) {
			animFrame++;
			if (animFrame == 2) {
				magicValue -= 10;
				addEffect(0, facingDirection,
						(facingDirection == LEFT) ? playerX - 18
								: playerX + 18, playerY - 12);
			} else if (animFrame >= spriteFrames[playerState & 0xff].length) {
				animFrame = 0;
				playerState = STATE_IDLE;
			}
		}
	}

	/**
	 * move the player horizontally inside the world bounds
	 * 
	 * @param dx
	 */
	private void moveHorizontal(int dx) {
		// A move that would leave 0 .. mapWidth * 16 - 6 is dropped entirely, not clamped.
		if (playerX + dx >= 0 && playerX + dx <= mapWidth * 16 - 6) {
			playerX += dx;
		}
	}

	/**
	 * draw player, blinking while invulnerable
	 */
	private void drawPlayer() {
		// While invulnerable the player is drawn only on even timer values, so it blinks.
		if (!invulnerable || invulnerableTimer % 2 == 0) {
			if (facingDirection == RIGHT) {
				drawSprite(playerX - cameraX, playerY - cameraY, facingDirection,
						spriteFrames, playerState + spriteBase, animFrame, playerImage);
			} else {
				drawSprite(playerX - cameraX, playerY - cameraY, facingDirection,
						spriteFrames, playerState + spriteBase, animFrame, flippedPlayerImage);
			}
		}

	}

	/**
	 * check collision between attack zone and enemies, damaging the first hit
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	private boolean hitEnemies(int x, int y, int w, int h) {

		// Only the first overlapping enemy in list order is hit, so a melee frame or a magic shot
		// damages one enemy per call.
		for (int i = 0; i < enemies.size(); i++) {
			int[] o = (int[]) enemies.elementAt(i);

			// Enemy box comes from its current animation frame, using the low byte of its state.
			hitBox = boxFor(o[3], o[4], enemySprites[o[0]], o[1] & 0xff, o[5]);
			if (overlaps(hitBox[0], hitBox[1], hitBox[2], hitBox[3], x, y, w, h)) {
				// Each hit removes 4 hit points.
				o[7] -= 4;

				// Every type but the boss is turned to face the player, so knockback code that
				// moves by -o[2] pushes it away.
				if (o[0] != 5) {
					o[2] = -facingDirection;
				}

				// The hurt or dying animation starts from its first frame.
				o[5] = 0;

				// At 0 or fewer hit points the enemy enters the dying state 257, otherwise the
				// hurt state 0.
				if (o[7] <= 0) {
					o[1] = 257; // dying
				} else {
					o[1] = 0; // hurt
				}

				return true;
			}
		}
		return false;
	}

	/***** RESOURCE LOADING *****/

	/**
	 * load image from file
	 * 
	 * @param file
	 */
	public Image loadImage(String file) {
		// Returns null when the image cannot be created; callers that draw it later need it to be
		// present.
		try {
			return Image.createImage(file);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * load sprite data from file
	 * 
	 * @param file
	 */
	private short[][][] loadSpriteData(String file) {
		// Format: one skipped byte, an animation count byte, then per animation a frame count byte
		// and 32 bytes per frame; on any failure the partly filled array or null is returned.
		short[][][] o = null;
		try {
			InputStream is = getClass().getResourceAsStream(file);
			// First byte is read and ignored.
			is.read();
			int animCount = is.read();
			o = new short[animCount][][];
			for (int j = 0; j < animCount; j++) {
				int frameCount = is.read();
				o[j] = new short[frameCount][];

				for (int f = 0; f < frameCount; f++) {
					// 23 values per frame: box half width and height, then three parts of seven
					// values.
					o[j][f] = new short[23];

					// Casting to byte makes these signed, so extents range from -128 to 127.
					o[j][f][0] = (byte) is.read(); // box half width
					o[j][f][1] = (byte) is.read(); // box height
					// Per part: left, top, right and bottom extents around the anchor, then source
					// x, source y and mirrored source x.
					for (int b = 0; b < 3; b++) {
						o[j][f][2 + 7 * b] = (byte) is.read();
						o[j][f][3 + 7 * b] = (byte) is.read();
						o[j][f][4 + 7 * b] = (byte) is.read();
						o[j][f][5 + 7 * b] = (byte) is.read();
						// Sixteen-bit values are little-endian, low byte first, and cast to signed
						// short.
						o[j][f][6 + 7 * b] = (short) (is.read() | is.read() << 8); // srcx
						o[j][f][7 + 7 * b] = (short) (is.read() | is.read() << 8); // srcy
						o[j][f][8 + 7 * b] = (short) (is.read() | is.read() << 8); // mirrored srcx
					}
				}
			}
			is.close();
			return o;
		} catch (Exception e) { /* Ignore sprite loading failure */
		}
		return o;
	}

	/**
	 * draw sprite, made of three clipped parts of the sheet
	 */
	private void drawSprite(int x, int y, int facingDirection,
			short[][][] sprite, int animClass, int frame, Image img) {
		// A sprite is three clipped views of the sheet: each part's rectangle around the anchor is
		// the clip, and the whole sheet is drawn offset so the right area shows through.
		for (int j = 0; j < 3; j++) {
			if (facingDirection == RIGHT) {
				// Facing RIGHT the clip starts left extent px left of x and 32 px plus top extent
				// above y; a part with extents 8, 20, 8, 0 at (88, 96) clips (80, 44, 16, 20).
				graphics.setClip(x - sprite[animClass][frame][2 + 7 * j],
						y - sprite[animClass][frame][3 + 7 * j] - 32,
						sprite[animClass][frame][2 + 7 * j] + sprite[animClass][frame][4 + 7 * j],
						sprite[animClass][frame][3 + 7 * j] + sprite[animClass][frame][5 + 7 * j]);
				graphics.drawImage(img, x - sprite[animClass][frame][6 + 7 * j],
						y - sprite[animClass][frame][7 + 7 * j] - 32, Graphics.TOP | Graphics.LEFT);
			} else {
				// Facing LEFT the clip is intersected with the screen and starts at the right
				// extent, mirroring the part around the anchor.
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.clipRect(x - sprite[animClass][frame][4 + 7 * j],
						y - sprite[animClass][frame][3 + 7 * j] - 32,
						sprite[animClass][frame][2 + 7 * j] + sprite[animClass][frame][4 + 7 * j],
						sprite[animClass][frame][3 + 7 * j] + sprite[animClass][frame][5 + 7 * j]);
				// Mirrored source x from the sprite data places the mirrored sheet so the same
				// part shows through the clip.
				graphics.drawImage(img, x - sprite[animClass][frame][8 + 7 * j],
						y - sprite[animClass][frame][7 + 7 * j] - 32, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Leaves a full-screen clip for the next draw call.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * calculate hit box rect
	 */
	private int[] boxFor(int x, int y, short[][][] sprite, int animClass,
			int frame) {

		// Returns a new array, so callers that assign it to hitBox or playerBox replace the shared
		// array.
		int[] b = new int[4];

		// Box is centered on x and extends the frame height above y and 8 px below; half width 6
		// and height 30 at (100, 50) give (94, 20, 12, 38).
		b[0] = x - sprite[animClass][frame][0];
		b[1] = y - sprite[animClass][frame][1];
		b[2] = 2 * sprite[animClass][frame][0];
		b[3] = 8 + sprite[animClass][frame][1];

		return b;
	}

	/**
	 * rect collision
	 */
	private boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by,
			int bw, int bh) {
		// Any box with a zero or negative size never overlaps.
		if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) {
			return false; // Invalid boxes
		}

		// Edges that touch count as overlapping horizontally: (0, 0, 10, 10) and (10, 0, 5, 5)
		// overlap because 0 + 10 >= 10.
		if (((ax + aw >= bx && ax <= bx) || (ax <= bx + bw && ax >= bx))
				&& ((ay + ah >= by && ay <= by) || (ay < by + bh && ay >= by))) {
			return true; // Boxes overlap
		}
		return false;
	}

	// ENEMIES

	/**
	 * add enemy
	 * 
	 * @param id
	 * @param animState
	 * @param facingDirection
	 * @param x
	 * @param y
	 * @param hp
	 */
	private void addEnemy(int id, int animState, int facingDirection,
			int x, int y, int hp) {
		// type, state, direction, x, y, frame, timer, hp, activated
		int[] p = { id, animState, facingDirection, x, y, 0, 0, hp, 0 };
		// Enemy records are {type, state, direction, x, y, frame, timer, hit points, seen flag};
		// frame and timer start at 0 and the seen flag starts clear.
		enemies.addElement(p);
	}

	/**
	 * add effect (player magic and enemy shots)
	 * 
	 * @param id
	 * @param facingDirection
	 * @param x
	 * @param y
	 */
	private void addEffect(int id, int facingDirection, int x, int y) {
		// Effect ids are 0 player magic, 1 turret shot, 2 falling boss shot and 3 burst; the last
		// value is a per-effect counter.
		int[] e = { id, facingDirection, x, y, 0 };
		effects.addElement(e);
	}

	/**
	 * draw enemies on screen
	 */
	private void drawEnemies() {
		// Enemies are drawn only within 10 px of the screen sides and 15 px above or 20 px below
		// it.
		int size = enemies.size();
		for (int i = 0; i < size; i++) {
			int[] o = (int[]) enemies.elementAt(i);
			if (o[3] - cameraX + 10 >= 0 && o[3] - cameraX - 10 <= SCREEN_WIDTH
					&& o[4] - cameraY + 15 >= 0 && o[4] - cameraY - 20 <= SCREEN_HEIGHT) {
				// these types only start acting once they have been seen
				if (o[0] == 0 || o[0] == 3) {
					// Marks slimes and turrets as seen; updateSlime keeps a slime still until this
					// flag is set.
					o[8] = 1;
				}

				// RIGHT-facing enemies use the unmirrored sheet; LEFT-facing ones use the mirrored
				// copy.
				if (o[2] == RIGHT) {
					drawSprite(o[3] - cameraX, o[4] - cameraY, o[2], enemySprites[o[0]],
							o[1] & 0xff, o[5], enemyImagesBack[o[0]]);
				} else {
					drawSprite(o[3] - cameraX, o[4] - cameraY, o[2], enemySprites[o[0]],
							o[1] & 0xff, o[5], enemyImagesFront[o[0]]);
				}
			}
		}
	}

	/**
	 * check if player collides with an enemy box and apply damage
	 * 
	 * @param pb
	 * @param eb
	 * @param damage
	 */
	private boolean checkPlayerHit(int[] pb, int[] eb, int damage) {
		// No damage while knocked back by a hit or while the post-hit invulnerability runs, so
		// one hit costs its damage once.
		if (overlaps(pb[0], pb[1], pb[2], pb[3], eb[0], eb[1], eb[2], eb[3])
				&& !invulnerable && playerState != STATE_KNOCKBACK) {
			// A new hit restarts the player's animation from frame 0.
			animFrame = 0;
			// Damage is reduced by the look variant, so a bat's 6 costs 4 health when spriteBase
			// is 2.
			healthValue -= damage - spriteBase;
			if (healthValue <= 0) {
				healthValue = 0;
				playerState = STATE_DEATH;
			} else {
				// Knockback starts with a 4 px per frame push and an upward speed of 6; health at
				// 0 or below leads to death instead.
				moveStep = 4;
				verticalSpeed = 6;
				playerState = STATE_KNOCKBACK;
			}
			return true;
		}
		return false;
	}

	/**
	 * update enemy type 0
	 * 
	 * @param o
	 * @param index
	 */
	private void updateSlime(int[] o, int index) {
		// Slimes stay frozen until drawEnemies has seen them on screen.
		if (o[8] == 0) {
			// Slimes do nothing until drawEnemies has drawn them once.
			return;
		}

		// Full state values are compared here, so 514 and 770 behave differently although both
		// play animation 2.
		switch (o[1]) {
		// The timer steps 1 to 3 push the slime back 4, 5 and 6 px, 15 px in all; then it chases
		// with one chance in three, otherwise waits.
		case 0: // Hurt: pushed back
			o[6]++;
			if (o[6] < 4) {
				o[3] -= (3 + o[6]) * o[2];
				break;
			}
			o[6] = 0;
			o[5] = 0;
			if (Math.abs(random.nextInt()) % 3 == 0) {
				o[1] = 770;
			} else {
				o[1] = 514;
			}
			break;
		case 257: // Dying
			if (animTick % 2 == 0) {
				o[5]++;
				// The first three dying steps push the slime back 3 px each; after the animation
				// ends it is removed, scores 80 and drops an item.
				if (o[5] < 4) {
					o[3] -= 3 * o[2];
					break;
				}
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					score += 80;
					enemies.removeElementAt(index);
					dropItem(o[3], o[4] - 10);
				}
			}
			break;
		// After 11 frames of waiting the slime turns toward the player and starts chasing.
		case 514: // Waiting
			o[6]++;
			if (o[6] > 10) {
				o[6] = 0;
				o[2] = (o[3] > playerX) ? LEFT : RIGHT;
				o[1] = 770;
				return;
			}
			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
				}
			}
			break;
		case 770: // Flying toward the player
			// Vertical tracking moves 3 px at a time to keep the slime between 12 and 8 px above
			// playerY.
			if (o[4] < playerY - 12) {
				o[4] += 3;
			} else if (o[4] > playerY - 8) {
				o[4] -= 3;
			}

			o[3] += 3 * o[2];
			// Once it has passed the player by more than 60 px in its flying direction it stops
			// and waits again.
			if (o[3] - playerX > 60 && o[2] == RIGHT
					|| playerX - o[3] > 60 && o[2] == LEFT) {
				o[5] = 0;
				o[1] = 514;
				return;
			}
			hitBox = boxFor(o[3], o[4], enemySprites[0], o[1] & 0xff, o[5]);
			playerBox = boxFor(playerX, playerY, spriteFrames,
					playerState & 0xff, animFrame);

			// Contact costs the player 4 health, less the look variant.
			checkPlayerHit(playerBox, hitBox, 4);

			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * update enemy type 1
	 * 
	 * @param o
	 * @param index
	 */
	private void updateBat(int[] o, int index) {

		// Bats act only while within 6 px of the visible screen horizontally.
		if (o[3] - cameraX + 6 >= 0 && o[3] - cameraX - 6 <= SCREEN_WIDTH) {
			playerBox = boxFor(playerX, playerY, spriteFrames, playerState & 0xff,
					animFrame);
			// Hurt plays its animation and returns to normal; dying plays its animation, then
			// scores 100 and drops an item.
			switch (o[1]) {
			case 0: // Hurt
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 514;
					}
				}
				break;
			case 257: // Dying
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						score += 100;
						enemies.removeElementAt(index);
						dropItem(o[3], o[4] - 10);
					}
				}
				break;
			// Normal bats hurt on contact for 6, turn toward the player and, within 36 px, start
			// an attack with one chance in ten per frame.
			case 514: // Normal
				hitBox = boxFor(o[3], o[4], enemySprites[1], o[1] & 0xff, o[5]);
				checkPlayerHit(playerBox, hitBox, 6);

				o[2] = (o[3] > playerX) ? LEFT : RIGHT;
				if (Math.abs(o[3] - playerX) < 36 && Math.abs(random.nextInt()) % 10 == 0) {
					o[1] = 771;
				}
				break;
			case 771: // Attack
				if (animTick % 2 == 0) {
					o[5]++;
					// The attack box is live only on frames 3 and 4 of the attack animation.
					if (o[5] == 3 || o[5] == 4) {
						hitBox[0] = (o[2] == LEFT) ? o[3] - BAT_HIT_BOX[0] : o[3] - BAT_HIT_BOX[1];
						hitBox[1] = o[4] - BAT_HIT_BOX[2];
						hitBox[2] = BAT_HIT_BOX[0] + BAT_HIT_BOX[1];
						hitBox[3] = BAT_HIT_BOX[2] + BAT_HIT_BOX[3];
						checkPlayerHit(playerBox, hitBox, 6);
					} else if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 514;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * update enemy type 2
	 * 
	 * @param o
	 * @param index
	 */
	private void updateSpider(int[] o, int index) {

		// Spiders act while within 64 px of the visible screen horizontally.
		if (o[3] - cameraX + 64 >= 0 && o[3] - cameraX - 64 <= SCREEN_WIDTH) {
			playerBox = boxFor(playerX, playerY, spriteFrames, playerState & 0xff,
					animFrame);

			// playerInFront is refreshed for every spider each frame, so it only holds the last
			// spider's result.
			playerInFront = isPlayerInFront(o);

			switch (o[1]) {
			// Hurt goes back to walking; dying scores 120 and drops an item once its animation
			// ends.
			case 0: // Hurt
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 771;
					}
				}
				break;
			case 257: // Dying
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						score += 120;
						enemies.removeElementAt(index);
						dropItem(o[3], o[4] - 10);
					}
				}
				break;
			// Waiting attacks at once if the player stands in front; otherwise after 6 frames the
			// spider turns around and walks.
			case 514: // Waiting, then turn around
				if (playerInFront) {
					o[1] = 1028;
					return;
				}

				o[6]++;
				if (o[6] > 5) {
					o[6] = 0;
					o[2] = -o[2];
					o[1] = 771;
				}
				break;
			// Walking hurts on contact for 6 and loops its animation on even ticks.
			case 771: // Walk
				hitBox = boxFor(o[3], o[4], enemySprites[2], o[1] & 0xff, o[5]);
				checkPlayerHit(playerBox, hitBox, 6);

				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
					}
				}

				// With the player in front a walking spider starts an attack with one chance in
				// eight per frame.
				if (playerInFront && Math.abs(random.nextInt()) % 8 == 0) {
					o[5] = 0;
					o[1] = 1028;
					return;
				}

				// Looks at the column after the one 2 px ahead: a spider at x 100 facing RIGHT has
				// tx 6 and checks column 7.
				int tx = (o[3] + 2 * o[2]) / 16;
				int ty = o[4] / 16;
				// Go on if the tile ahead is free and has ground below. Else wait.
				if (tileAt(tx + o[2], ty - 1) < 4
						&& tileAt(tx + o[2], ty) < 4
						&& tileAt(tx + o[2], ty + 1) > 4) {
					// Moves 2 px when the body and head rows of that column are open and the row
					// below is solid; otherwise it waits and then turns, so it patrols its
					// platform.
					o[3] += 2 * o[2];
					break;
				}
				o[5] = 0;
				o[1] = 514;
				return;
			// Attack box is live on frames 3 and 4, after which the spider walks again.
			case 1028: // Attack
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] == 3 || o[5] == 4) {
						hitBox[0] = (o[2] == LEFT) ? o[3] - SPIDER_HIT_BOX[0] : o[3] - SPIDER_HIT_BOX[1];
						hitBox[1] = o[4] - SPIDER_HIT_BOX[2];
						hitBox[2] = SPIDER_HIT_BOX[0] + SPIDER_HIT_BOX[1];
						hitBox[3] = SPIDER_HIT_BOX[2] + SPIDER_HIT_BOX[3];
						checkPlayerHit(playerBox, hitBox, 6);
					} else if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 771;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * check is player in front, on the same height and close
	 * 
	 * @param o
	 */
	private boolean isPlayerInFront(int[] o) {
		// A positive product means the player is behind the enemy's facing direction.
		if ((o[3] - playerX) * o[2] > 0) {
			return false;
		}
		// Needs exactly the same y and less than 36 px apart; a spider at x 100 facing LEFT sees a
		// player at x 80 on its row.
		if (o[4] == playerY && Math.abs(o[3] - playerX) < 36) {
			return true;
		}
		return false;
	}

	/**
	 * update enemy type 3
	 * 
	 * @param o
	 * @param index
	 */
	private void updateTurret(int[] o, int index) {
		// Turrets act only while within 12 px of the visible screen horizontally.
		if (o[3] - cameraX + 12 >= 0 && o[3] - cameraX - 12 <= SCREEN_WIDTH) {
			switch (o[1]) {
			case 0: // Hurt
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 514;
					}
				}
				break;
			case 257: // Dying
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] < 4) {
						o[3] -= o[2];
						break;
					}
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						score += 80;
						enemies.removeElementAt(index);
						dropItem(o[3], o[4] - 10);
					}
				}
				break;
			case 514: // Normal
				// Normal turrets keep turning toward the player and start shooting after 41
				// frames.
				o[2] = (o[3] > playerX) ? LEFT : RIGHT;

				o[6]++;
				if (o[6] > 40) {
					o[5] = 0;
					o[1] = 771;
					return;
				}

				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
					}
				}
				break;
			case 771: // Shoot
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						// A shot is fired when the shoot animation ends, 28 px ahead and 10 px
						// above the turret, and the wait starts over.
						addEffect(1, o[2], (o[2] == LEFT) ? o[3] - 28 : o[3] + 28, o[4] - 10);

						o[6] = 0;
						o[5] = 0;
						o[1] = 514;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * update enemy type 4
	 * 
	 * @param o
	 * @param index
	 */
	private void updateGhost(int[] o, int index) {
		// Ghosts act while within 64 px of the visible screen horizontally.
		if (o[3] - cameraX + 64 >= 0 && o[3] - cameraX - 64 <= SCREEN_WIDTH) {
			// Ghost box is computed from the current state and frame before the switch; the
			// waiting and walking states use it for contact damage of 6.
			hitBox = boxFor(o[3], o[4], enemySprites[4], o[1] & 0xff, o[5]);
			playerBox = boxFor(playerX, playerY, spriteFrames, playerState & 0xff,
					animFrame);

			switch (o[1]) {
			case 0: // Hurt
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
						o[1] = 770;
					}
				}
				break;
			case 257: // Dying
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] < 4) {
						o[3] -= 2 * o[2];
						break;
					}
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						score += 60;
						enemies.removeElementAt(index);
						dropItem(o[3], o[4] - 10);
					}
				}
				break;
			case 514: // Waiting, then turn around
				// Waiting ghosts turn around after 11 frames and walk again.
				checkPlayerHit(playerBox, hitBox, 6);

				o[6]++;
				if (o[6] > 10) {
					o[6] = 0;
					o[2] = -o[2];
					o[1] = 770;
					return;
				}
				if (animTick % 2 == 0) {
					o[5]++;
					if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
						o[5] = 0;
					}
				}
				break;
			// Walking uses the same ledge test as spiders but moves 1 px per frame, so the ghost
			// paces its platform.
			case 770: // Walk
				checkPlayerHit(playerBox, hitBox, 6);

				int tx = (o[3] + 2 * o[2]) / 16;
				int ty = o[4] / 16;
				// Go on if the tile ahead is free and has ground below. Else wait.
				if (tileAt(tx + o[2], ty - 1) < 4
						&& tileAt(tx + o[2], ty) < 4
						&& tileAt(tx + o[2], ty + 1) > 4) {
					o[3] += o[2];
					if (animTick % 2 == 0) {
						o[5]++;
						if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
							o[5] = 0;
						}
					}
					break;
				}
				o[5] = 0;
				o[1] = 514;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * update boss (enemy type 5)
	 * 
	 * @param o
	 * @param index
	 */
	private void updateBoss(int[] o, int index) {
		// The boss is updated every frame with no screen check.
		switch (o[1]) {
		case 0: // Hurt
			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
					o[1] = 1027;
				}
			}
			break;
		// Dying advances on every third tick; at the end it sets bossDefeated and removes all
		// enemies, the boss included.
		case 257: // Dying
			if (animTick % 3 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					bossDefeated = true;
					enemies.removeAllElements();
				}
			}
			break;
		// After landing the boss waits 21 frames, then moves back to its current point.
		case 514: // Landed, waiting
			o[6]++;
			if (o[6] > 20) {
				o[5] = 0;
				o[1] = 1027;
			}
			break;
		// Hovering loops its animation and picks the next move after 17 frames.
		case 771: // Hovering, choosing the next move
			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
				}
			}
			o[6]++;
			if (o[6] > 16) {
				// Draw 0 of 5 charges, 1 or 2 shoots, and 3 or 4 restarts the hover wait.
				int rand = Math.abs(random.nextInt()) % 5;

				// Charging first advances to the next point, so from point 0 it charges toward
				// point 2 at x -160.
				if (rand == 0) {
					bossMoveIndex = BOSS_POINTS[bossMoveIndex][2];
					o[5] = 0;
					o[1] = 1284;
					break;
				}
				if (rand != 1 && rand != 2) {
					o[6] = 0;
					break;
				}
				o[5] = 0;
				o[1] = 1541;
			}
			break;
		// Moves 6 px horizontally and 3 px vertically per frame until within 8 px of the point on
		// both axes, then hovers.
		case 1027: // Move to the current point
			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
				}
			}
			if (Math.abs(o[3] - BOSS_POINTS[bossMoveIndex][0]) > 8) {
				if (o[3] - BOSS_POINTS[bossMoveIndex][0] > 0) {
					o[3] -= 6;
				} else {
					o[3] += 6;
				}
			}

			if (Math.abs(o[4] - BOSS_POINTS[bossMoveIndex][1]) > 8) {
				if (o[4] - BOSS_POINTS[bossMoveIndex][1] > 0) {
					o[4] -= 3;
				} else {
					o[4] += 3;
				}
			}

			if (Math.abs(o[3] - BOSS_POINTS[bossMoveIndex][0]) <= 8
					&& Math.abs(o[4] - BOSS_POINTS[bossMoveIndex][1]) <= 8) {
				o[5] = 0;
				o[6] = 0;
				o[1] = 771;
			}
			break;
		// Only during a charge does the boss hurt on contact, for 10.
		case 1284: // Charge to the next point
			hitBox[0] = (o[2] == LEFT) ? o[3] - BOSS_HIT_BOX[0] : o[3] - BOSS_HIT_BOX[1];
			hitBox[1] = o[4] - BOSS_HIT_BOX[2];
			hitBox[2] = BOSS_HIT_BOX[0] + BOSS_HIT_BOX[1];
			hitBox[3] = BOSS_HIT_BOX[2] + BOSS_HIT_BOX[3];

			playerBox = boxFor(playerX, playerY, spriteFrames, playerState & 0xff,
					animFrame);
			checkPlayerHit(playerBox, hitBox, 10);

			if (Math.abs(o[3] - BOSS_POINTS[bossMoveIndex][0]) > 8) {
				if (o[3] - BOSS_POINTS[bossMoveIndex][0] > 0) {
					o[3] -= 6;
				} else {
					o[3] += 6;
				}
			}

			if (Math.abs(o[4] - BOSS_POINTS[bossMoveIndex][1]) > 8) {
				if (o[4] - BOSS_POINTS[bossMoveIndex][1] > 0) {
					o[4] -= 3;
				} else {
					o[4] += 3;
				}
			}

			if (Math.abs(o[3] - BOSS_POINTS[bossMoveIndex][0]) <= 8
					&& Math.abs(o[4] - BOSS_POINTS[bossMoveIndex][1]) <= 8) {
				// On arrival the point advances again and the boss turns, then flies to the new
				// point; from point 2 it goes on to point 1.
				bossMoveIndex = BOSS_POINTS[bossMoveIndex][2];
				o[5] = 0;
				o[2] = -o[2];
				o[1] = 1027;
			}
			break;
		case 1541: // Shoot
			if (animTick % 2 == 0) {
				o[5]++;
				// On frame 2 a falling shot starts 16 px ahead of and 12 px below the boss.
				if (o[5] == 2) {
					addEffect(2, o[2], o[3] + o[2] * 16, o[4] + 12);
					break;
				}
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					// After shooting, half the time the boss descends to the ground, otherwise it
					// hovers.
					if (Math.abs(random.nextInt()) % 2 == 0) {
						o[5] = 0;
						o[6] = 0;
						o[1] = 1795;
						break;
					}
					o[5] = 0;
					o[6] = 0;
					o[1] = 771;
				}
			}
			break;
		case 1795: // Descend to the ground
			if (animTick % 2 == 0) {
				o[5]++;
				if (o[5] >= enemySprites[o[0]][o[1] & 0xff].length) {
					o[5] = 0;
				}
			}
			o[4] += 2;

			// Descends 2 px per frame until y passes 136, then sets y to 134 and waits.
			if (o[4] > 136) {
				o[5] = 0;
				o[4] = 134;
				o[1] = 514;
			}
			break;
		default:
			break;
		}
	}

	/***** TILING *****/

	/**
	 * draw background, visible tiles and scene objects
	 */
	private void drawTiles() {

		// Four copies of the background from bgOffsetX cover up to four image widths across the
		// screen.
		for (int i = 0; i < 4; i++) {
			graphics.drawImage(backgroundImage,
					bgOffsetX + backgroundImage.getWidth() * i, 0, 0);
		}

		// Draws 12 columns from cameraX / 16, enough for 176 px plus a partly visible tile, and up
		// to 10 rows.
		firstTileX = (short) Math.max(cameraX / 16, 0);
		lastTileX = (short) Math.min(firstTileX + 11, mapWidth - 1);

		firstTileY = (short) Math.max((cameraY + 16) / 16, 0);
		lastTileY = (short) Math.min(firstTileY + 10, mapHeight);

		for (int j = firstTileX; j <= lastTileX; j++) {
			for (int i = firstTileY; i < lastTileY; i++) {

				// Tile value 0 is empty and draws nothing.
				if (tileMap[i][j] == 0)
					continue;

				// values above 100 are mirrored tiles
				if (tileMap[i][j] > 100) {
					// Tiles are 16 px; for an unmirrored tile the sheet is four tiles wide, so
					// value 7 gives index 6 at column 2, row 1, drawn from sheet offset (32, 16).
					tileFlags = 0x2000;
					tileIndex = tileMap[i][j] - 101;
				} else {
					tileFlags = 0;
					tileIndex = tileMap[i][j] - 1;
				}

				if (tileFlags == 0) {
					// Tiles are drawn 32 px above their world position, the same shift drawSprite
					// uses, so sprites line up with the map.
					graphics.setClip(16 * j - cameraX, 16 * i - cameraY - 32, 16, 16);
					graphics.drawImage(tilesetImage,
							16 * j - cameraX - tileIndex % 4 * 16,
							16 * i - cameraY - tileIndex / 4 * 16 - 32, 0);
				} else {
					// On the mirrored sheet, with four columns, column c sits at 3 - c, so value
					// 103 (index 2) is read from mirrored column 1.
					graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					graphics.clipRect(16 * j - cameraX, 16 * i - cameraY - 32, 16, 16);
					graphics.drawImage(flippedTilesetImage,
							16 * j - cameraX - (3 - tileIndex % 4) * 16,
							16 * i - cameraY - tileIndex / 4 * 16 - 32, 0);

					graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
			}
		}
		// Scene objects are drawn over the tiles and under the player and enemies.
		drawSceneObjects();
	}

	/**
	 * move the camera toward the player, with a parallax background
	 */
	private void updateCameraX() {
		// Moves a third of the way toward the target each frame: playerX 300, cameraX 200, facing
		// RIGHT gives (300 - 200 - 48) / 3 = 17, so cameraX becomes 217.
		cameraX += (facingDirection == LEFT) ? (playerX - cameraX - 85) / 3
				: (playerX - cameraX - 48) / 3;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > cameraLimits[0]) {
			cameraX = cameraLimits[0];
		}
		// Parallax is recomputed after clamping so the background matches the final camera
		// position.
		bgOffsetX = cameraX / 3;
		bgOffsetX = -bgOffsetX % backgroundImage.getWidth();
	}

	/**
	 * collision value of a tile: 6 for solid, 0 otherwise
	 * 
	 * @param x
	 * @param y
	 */
	private int tileAt(int x, int y) {
		// Rows above or below the map and columns outside it are open space, so the player can
		// walk off the map edges and fall.
		if (y < 0)
			return 0;
		if (y > mapHeight + 1)
			return 0;
		if (y > mapHeight - 1)
			return 0;
		// Returns 6 for solid, which passes every caller's solid test (>= 4 or > 4) and fails
		// every open test (< 4).
		if (x >= 0 && x <= mapWidth - 1) {
			switch (collisionMap[y][x]) {
			case 0:
				return 0;
			case 1:
				return 6;
			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * add scene object
	 * 
	 * @param type
	 * @param state
	 * @param cx
	 * @param bottom
	 */
	private void addSceneObject(int type, int state, int cx, int bottom) {
		// Image is loaded on first use of each type and reused after.
		if (sceneImages[type] == null) {
			sceneImages[type] = loadImage("/res/b" + type + ".png");
		}
		// Position is given as center x and bottom y: a 32 by 48 image at (100, 200) is stored at
		// (84, 152).
		int px = cx - sceneImages[type].getWidth() / 2;
		int py = bottom - sceneImages[type].getHeight();
		int[] o = { type, state, px, py, 0 };
		sceneObjects.addElement(o);
	}

	/**
	 * draw scene objects
	 */
	private void drawSceneObjects() {
		// Objects fully off screen are skipped; the others are drawn 32 px up like tiles.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < sceneObjects.size(); i++) {
			int[] o = (int[]) sceneObjects.elementAt(i);

			if (o[2] + sceneImages[o[0]].getWidth() - cameraX >= 0
					&& o[2] - cameraX <= SCREEN_WIDTH
					&& o[3] + sceneImages[o[0]].getHeight() - cameraY >= 0
					&& o[3] - cameraY <= SCREEN_HEIGHT) {
				graphics.drawImage(sceneImages[o[0]], o[2] - cameraX, o[3] - cameraY - 32, 0);
			}
		}
	}

	// PICK UPS

	/**
	 * add pick up
	 * 
	 * @param id
	 * @param state
	 * @param x
	 * @param y
	 */
	private void addPickup(int id, int state, int x, int y) {
		// Pickup phase starts at 0, so every pickup first falls to the ground.
		int[] p = { id, state, x, y, 0 };
		pickups.addElement(p);
	}

	/**
	 * after an enemy dies, drop a potion or a coin
	 * 
	 * @param x
	 * @param y
	 */
	private void dropItem(int x, int y) {
		// One third of drops try a life potion, one third a magic potion, and a failed roll gives
		// a coin, so every drop is something.
		int rand = Math.abs(random.nextInt()) % 3;
		if (rand == 0) {
			// Lower health gives better odds: 1 in 42 at full health (10 + 48 * 2 / 3) and 1 in 14
			// at health 6.
			if (Math.abs(random.nextInt()) % (10 + healthValue * 2 / 3) == 0) {
				addPickup(3, RIGHT, x, y);
				return;
			}
		} else if (rand == 1 && Math.abs(random.nextInt())
				% (10 + magicValue * 2 / 3) == 0) {
			addPickup(4, RIGHT, x, y);
			return;
		}
		// Coins are the fallback for both failed potion rolls and the third case.
		addPickup(2, RIGHT, x, y);
	}

	/**
	 * update and draw pick ups
	 */
	private void updatePickups() {
		// Only pickups near the screen fall, get collected or animate; off-screen ones wait.
		for (int i = 0; i < pickups.size(); i++) {
			int[] o = (int[]) pickups.elementAt(i);

			if (o[2] - cameraX + 10 >= 0 && o[2] - cameraX - 10 <= SCREEN_WIDTH
					&& o[3] - cameraY + 15 >= 0 && o[3] - cameraY - 20 <= SCREEN_HEIGHT) {
				// Falling moves 4 px per frame and snaps to the tile top when the foot point
				// reaches a solid tile.
				if (o[4] == 0) {
					// falling
					o[3] += 4;

					tileHitX = o[2] / 16;
					tileHitY = (o[3] + 10) / 16;
					if (tileAt(tileHitX, tileHitY) >= 4) { // Solid tile -> land
						o[3] = tileHitY * 16 - 10;
						o[4] = 1;
					}
				} else if (o[4] == 1) {
					// The phase value doubles as the frame number, so a resting pickup shows frame
					// 1 of its animation.
					hitBox = boxFor(o[2], o[3], spriteFrames, o[0], o[4]);
					playerBox = boxFor(playerX, playerY, spriteFrames,
							playerState & 0xff, animFrame);
					if (overlaps(playerBox[0], playerBox[1], playerBox[2], playerBox[3],
							hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
						// Phase 2 marks the item collected, so the effect below applies once.
						o[4] = 2;

						switch (o[0]) {
						case 2: // Coin
							score += 100;
							break;
						case 3: // Life potion
							healthValue += 16;
							if (healthValue > MAX_HEALTH) {
								healthValue = MAX_HEALTH;
							}
							score += 50;
							break;
						case 4: // Magic potion
							magicValue += 16;
							if (magicValue > MAX_MAGIC) {
								magicValue = MAX_MAGIC;
							}
							score += 50;
							break;
						// Pickup 5 gives 1000 points and sets bossDefeated, which lets a type 3
						// trigger fire.
						case 5:
							score += 1000;
							bossDefeated = true;
							break;
						default:
							break;
						}
					}
				} else {
					// Pick up animation, then remove
					o[4]++;
					// The collect animation runs one step per paint; the item is removed after its
					// last frame and i is moved back so the next item is not skipped.
					if (o[4] >= spriteFrames[o[0]].length) {
						pickups.removeElementAt(i);
						i--;
						continue;
					}
				}
				// Pickups use the player sheets, mirrored when the direction is not RIGHT.
				if (o[1] == RIGHT) {
					drawSprite(o[2] - cameraX, o[3] - cameraY, o[1], spriteFrames, o[0], o[4], playerImage);
				} else {
					drawSprite(o[2] - cameraX, o[3] - cameraY, o[1], spriteFrames, o[0], o[4], flippedPlayerImage);
				}
			}
		}
	}

	/***** EFFECTS AND ENEMY SHOTS *****/

	/**
	 * update and draw effects
	 */
	private void updateEffects() {
		// Effects move inside paint; each removal moves i back so the following effect is still
		// handled.
		int sx, sy;
		for (int i = 0; i < effects.size(); i++) {
			int[] o = (int[]) effects.elementAt(i);
			sx = o[2] - cameraX;
			sy = o[3] - cameraY;
			switch (o[0]) {
			// Player magic moves 5 px per frame and disappears on its first enemy hit or on a
			// solid tile.
			case 0: // Player magic
				o[2] += o[1] == LEFT ? -5 : 5;
				if (hitEnemies(o[2], o[3], 4, 4)) {
					effects.removeElementAt(i);
					i--;
					break;
				}
				if (tileAt(o[2] / 16, o[3] / 16) >= 4) {
					effects.removeElementAt(i);
					i--;
					break;
				}

				// On-screen magic shows frame 0 for its first two draws and frame 1 after; off
				// screen it is removed.
				if (sx + 12 >= 0 && sx <= SCREEN_WIDTH) {
					o[4]++;
					if (o[4] < 3) {
						if (o[1] == RIGHT) {
							drawSprite(sx, sy, o[1], spriteFrames, 0, 0, playerImage);
							break;
						}
						drawSprite(sx, sy, o[1], spriteFrames, 0, 0, flippedPlayerImage);
						break;
					}
					if (o[1] == RIGHT) {
						drawSprite(sx, sy, o[1], spriteFrames, 0, 1, playerImage);
						break;
					}
					drawSprite(sx, sy, o[1], spriteFrames, 0, 1, flippedPlayerImage);
					break;
				}
				effects.removeElementAt(i);
				i--;
				break;
			// Turret shots move 6 px per frame, with a box from turret animation 4, frame 0.
			case 1: // Enemy shot
				o[2] += o[1] == LEFT ? -6 : 6;
				hitBox = boxFor(o[2], o[3], enemySprites[3], 4, 0);
				playerBox = boxFor(playerX, playerY, spriteFrames,
						playerState & 0xff, animFrame);
				// A hit costs 6 health, and the shot keeps flying afterwards; it stops on a solid
				// tile or off screen.
				checkPlayerHit(playerBox, hitBox, 6);

				if (tileAt(o[2] / 16, o[3] / 16) >= 4) {
					effects.removeElementAt(i);
					i--;
					break;
				}

				if (sx + 12 >= 0 && sx <= SCREEN_WIDTH) {
					if (o[1] == RIGHT) {
						drawSprite(sx, sy, o[1], enemySprites[3], 4, 0, enemyImagesBack[3]);
						break;
					}
					drawSprite(sx, sy, o[1], enemySprites[3], 4, 0, enemyImagesFront[3]);
					break;
				}
				effects.removeElementAt(i);
				i--;
				break;
			// Boss shots fall 5 px and drift 3 px in their direction per frame.
			case 2: // Boss shot, falling
				o[3] += 5;
				o[2] += o[1] * 3;
				if (o[1] == RIGHT) {
					drawSprite(sx, sy, o[1], enemySprites[5], 7, o[4], enemyImagesBack[5]);
				} else {
					drawSprite(sx, sy, o[1], enemySprites[5], 7, o[4], enemyImagesFront[5]);
				}

				hitBox = boxFor(o[2], o[3], enemySprites[5], 7, o[4]);
				playerBox = boxFor(playerX, playerY, spriteFrames,
						playerState & 0xff, animFrame);

				// A shot that hits the player skips the ground test this frame.
				if (checkPlayerHit(playerBox, hitBox, 4)) {
					break;
				}

				// on the ground it turns into a burst
				if (tileAt(o[2] / 16, o[3] / 16) >= 4) {
					// The burst is placed at the top of the tile hit; y 135 becomes 128.
					int groundY = o[3] / 16 * 16;
					addEffect(3, o[1], o[2], groundY);
					effects.removeElementAt(i);
					i--;
					break;
				}

				o[4]++;
				if (o[4] >= enemySprites[5][6].length) {
					o[4] = 0;
				}
				break;
			// The burst hurts for 4 and is removed after as many steps as animation 8 has frames.
			case 3: // Burst of the boss shot
				if (o[1] == RIGHT) {
					drawSprite(sx, sy, o[1], enemySprites[5], 8, 0, enemyImagesBack[5]);
				} else {
					drawSprite(sx, sy, o[1], enemySprites[5], 8, 0, enemyImagesFront[5]);
				}

				hitBox = boxFor(o[2], o[3], enemySprites[5], 8, o[4]);
				playerBox = boxFor(playerX, playerY, spriteFrames,
						playerState & 0xff, animFrame);

				if (checkPlayerHit(playerBox, hitBox, 4)) {
					break;
				}

				o[4]++;
				if (o[4] >= enemySprites[5][8].length) {
					effects.removeElementAt(i);
					i--;
				}
				break;
			default:
				break;
			}
		}
	}

	/***** ENEMY BEHAVIOR IN GAME *****/

	/**
	 * update enemies
	 */
	private void updateEnemies() {
		// Dispatches by enemy type 0 to 5; other types are neither updated nor removed.
		for (int i = 0; i < enemies.size(); i++) {
			int[] o = (int[]) enemies.elementAt(i);

			switch (o[0]) {
			case 0:
				updateSlime(o, i);
				break;
			case 1:
				updateBat(o, i);
				break;
			case 2:
				updateSpider(o, i);
				break;
			case 3:
				updateTurret(o, i);
				break;
			case 4:
				updateGhost(o, i);
				break;
			case 5:
				updateBoss(o, i);
				break;
			default:
				break;
			}
		}
	}

	/***** SAVE DATA *****/

	/**
	 * save a record: 0 progress, 1 best score, 2 settings
	 */
	private void saveRecord(int id) {
		try {
			// Each record id uses its own store named by the number, created if missing, holding
			// one record with id 1.
			RecordStore store = RecordStore.openRecordStore(id + "", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record 0 is two ints (score, level), record 1 one int, record 2 one boolean.
			switch (id) {
			case 0:
				out.writeInt(savedScore);
				out.writeInt(savedLevel);
				break;
			case 1:
				out.writeInt(bestScoreRecord);
				break;
			case 2:
				out.writeBoolean(savedSoundMuted);
				break;
			default:
				break;
			}
			byte[] data = bytes.toByteArray();
			// The first save adds the record and later saves overwrite record 1; any failure is
			// ignored.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			out.close();
			bytes.close();
		} catch (Exception e) {
		}
	}

	/**
	 * load a record: 0 progress, 1 best score, 2 settings
	 */
	private void loadRecord(int id) {
		try {
			// Opening with create set makes an empty store on first use.
			RecordStore store = RecordStore.openRecordStore(id + "", true);
			// An empty store leaves the fields unchanged, so callers set defaults before loading.
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				switch (id) {
				case 0:
					savedScore = in.readInt();
					savedLevel = in.readInt();
					break;
				case 1:
					bestScoreRecord = in.readInt();
					break;
				case 2:
					savedSoundMuted = in.readBoolean();
					break;
				default:
					break;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/***** TRANSITIONS AND OVERLAYS *****/

	private void updateTransition() {
		// Pause and dialogue overlays run their own update; any other type is a timed transition.
		switch (transitionType) {
		case 1:
			updatePauseMenu();
			flushScreen();
			break;
		case 2:
			updateDialogue();
			break;
		case 3:
			updateDialogue();
			break;
		default:
			// With duration 15 the transition ends on its fourth frame, and a key pressed during
			// it is dropped.
			transitionTimer += 4;
			if (transitionTimer > transitionDuration) {
				transitionType = 0;
				transitionActive = false;
				transitionDrawOnly = false;
				keyPending = false;
			}
			flushScreen();
			break;
		}
	}

	private void drawTransition() {
		switch (transitionType) {
		case 1:
			drawPauseMenu();
			break;
		case 2:
			drawDialogueBox(2, 144, 170, 2);
			break;
		case 3:
			drawDialogueBox(36, 30, 100, 4);
			break;
		// Type 7 draws 16 stripes 8 px apart whose height is 8 - (duration - timer) / 2; at timer
		// 4 the stripes are 3 px tall.
		case 7:
			graphics.setColor(transitionColor);
			for (int i = 0; i < 16; i++) {
				graphics.fillRect(0, 8 * i, SCREEN_WIDTH, 8 - (transitionDuration - transitionTimer) / 2);
			}
			break;
		default:
			break;
		}
	}

	private void startTransition(int type, int color, boolean drawOnly) {
		transitionType = type;
		transitionColor = color;
		transitionTimer = 0;
		// Every timed transition lasts the same four frames whatever its type.
		transitionDuration = 15;
		transitionActive = true;
		transitionDrawOnly = drawOnly;
	}

	private void openPauseMenu() {
		// The pause overlay leaves the draw-only flag alone, so the game stays drawn underneath
		// while its updates stop.
		transitionType = 1;
		transitionTimer = 0;
		transitionDuration = 5;
		transitionActive = true;
		pauseSelection = 0;
		setHints(HINT_OK, HINT_BACK);
	}

	private void updatePauseMenu() {
		if (keyPending) {
			// OK, FIRE and BACK all close the pause overlay and resume play.
			if (lastKey == ACTION_OK || lastKey == ACTION_FIRE) {
				keyPending = false;
				screenState = GAME_STATE;
				transitionType = 0;
				transitionActive = false;
				setHints(HINT_MENU, 0);
			} else if (lastKey == ACTION_BACK) {
				keyPending = false;
				screenState = GAME_STATE;
				transitionType = 0;
				setHints(HINT_MENU, 0);
				transitionActive = false;
			}
		}
	}

	/**
	 * Draws a red marker and the item text beside it at the selected row.
	 */
	private void drawPauseMenu() {
		int x = 48;
		int y = 66;
		graphics.setColor(0x00FFFFFF);
		graphics.setColor(0x00FF0000);
		graphics.fillRect(x + 8 + 15, y + 8 + LINE_HEIGHT * pauseSelection, 4, 4);
		graphics.drawString(pauseItems[pauseSelection], x + 20 + 15, y + 4 + LINE_HEIGHT * pauseSelection, 0);
	}

	/***** TRIGGERS *****/

	/**
	 * add trigger
	 * 
	 * @param type
	 * @param dialogue
	 * @param x
	 * @param y
	 */
	private void addTrigger(int type, int dialogue, int x, int y) {
		// Trigger records are {type, dialogue index, x, y, 0}.
		int[] t = { type, dialogue, x, y, 0 };
		triggers.addElement(t);
	}

	/**
	 * start the dialogue of the first trigger the player reached
	 */
	private boolean checkTriggers() {
		for (int i = 0; i < triggers.size(); i++) {
			int[] o = (int[]) triggers.elementAt(i);
			// Only the first matching trigger in list order fires per frame.
			playerBox = boxFor(playerX, playerY, spriteFrames,
					playerState & 0xff, animFrame);
			switch (o[0]) {
			// Type 1 fires when the player box meets a 20 by 40 px area at (x, y) and uses the
			// bottom dialogue box.
			case 1:
				if (overlaps(playerBox[0], playerBox[1], playerBox[2],
						playerBox[3], o[2], o[3], 20, 40)) {
					// The trigger is removed before its dialogue starts, so each fires once, and
					// the level ends when the list is empty.
					triggers.removeElementAt(i);
					startDialogue(o[1], 2);
					return true;
				}
				break;
			// Type 2 uses a 16 by 32 px area and the upper dialogue box.
			case 2:
				if (overlaps(playerBox[0], playerBox[1], playerBox[2],
						playerBox[3], o[2], o[3], 16, 32)) {
					triggers.removeElementAt(i);
					startDialogue(o[1], 3);
					return true;
				}
				break;
			case 3:
				// after the boss is defeated
				if (bossDefeated) {
					// Type 3 ignores position and fires as soon as bossDefeated is set.
					triggers.removeElementAt(i);
					startDialogue(o[1], 2);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Turns on the dialogue overlay; the first page is laid out because dialogueReady starts true.
	 */
	private void startDialogue(int id, int boxType) {
		dialogueId = id;
		dialogueCharIndex = 0;
		dialogueReady = true;
		dialogueFinished = false;
		dialogueStep = 0;
		dialogueTimer = 0;
		transitionType = boxType;
		transitionActive = true;
	}

	private void updateDialogue() {
		switch (dialogueStep) {
		// The box grows for five frames, then keys are cleared so an earlier press does not skip
		// the first page.
		case 0: // Open dialog box
			dialogueTimer++;
			if (dialogueTimer == 5) {
				dialogueStep = 1;
				keyPending = false;
			}
			flushScreen();
			break;
		case 1: // Show dialog text, one page per key press
			dialogueTimer++;

			// A key advances only after the timer passes 20, which delays the first page by about
			// 16 frames; later pages advance on the next press.
			if (dialogueTimer > 20 && keyPending && lastKey != 0) {
				keyPending = false;
				dialogueReady = true;
				// If the last page was shown the overlay closes, and with no triggers left the
				// level ends: level 3 wins, any other goes to nextLevel.
				if (dialogueFinished) {

					transitionType = 0;
					transitionActive = false;

					// last trigger of the level done
					if (triggers.size() == 0) {
						if (currentLevel == 3) {
							showGameWin();
						} else {
							nextLevel();
						}
					}
				}
				// During text display the screen is repainted only after a key press, so the page
				// drawn stays until then.
				flushScreen();
			}
			break;
		default:
			break;
		}
	}

	private void drawDialogueBox(int x, int y, int width, int rows) {
		switch (dialogueStep) {
		case 0: // Growing dialog box
		{
			// Grows from the center over five frames: width 170 at timer 2 is 68 px wide, starting
			// at x 54.
			int boxX = (SCREEN_WIDTH - width * dialogueTimer / 5) / 2;
			int boxY = y + (rows * LINE_HEIGHT + 2) / 2
					- (rows * LINE_HEIGHT + 2) * dialogueTimer / 5 / 2;

			graphics.setColor(0x00FFFFFF);

			graphics.drawRoundRect(boxX, boxY, width * dialogueTimer / 5,
					(rows * LINE_HEIGHT + 2) * dialogueTimer / 5, 8, 8);
			break;
		}
		case 1: // Dialog text

			// A page is drawn only once per key press; other repaints skip the text.
			if (!dialogueReady) {
				return;
			}

			graphics.setColor(0);
			// Black filled box with a white rounded border, slightly taller than the rows it
			// holds.
			graphics.fillRoundRect((SCREEN_WIDTH - width) / 2, y - 2 - 4, width,
					rows * LINE_HEIGHT + 2 + 4, 10, 10);
			graphics.setColor(0x00FFFFFF);
			graphics.drawRoundRect((SCREEN_WIDTH - width) / 2, y - 3 - 4, width,
					rows * LINE_HEIGHT + 2 + 4, 10, 10);

			// Each row takes characters until their width reaches width - 4; one character too
			// many is counted and then dropped.
			for (int i = 0; i < rows; i++) {
				int k = 0;
				int lineWidth = 0;
				// take characters until the line is full or the text ends
				while (lineWidth < width - 4) {
					// Reaching the end marks the dialogue finished; the extra increment cancels
					// the later decrement, so the row keeps all remaining characters.
					if (dialogueCharIndex + k >= levelTexts[dialogueId].length()) {
						dialogueFinished = true;
						k++;
						break;
					}
					// With width 170 the limit is 166: 12 px characters give 168 after 14, so 13
					// characters (156 px) are drawn.
					lineWidth += smallFont.charWidth(levelTexts[dialogueId]
							.charAt(dialogueCharIndex + k));
					k++;
				}

				k--;

				// Rows start 6 px right of x and 18 px apart.
				graphics.drawSubstring(levelTexts[dialogueId], dialogueCharIndex,
						k, x + 6, y + LINE_HEIGHT * i - 3, 0);
				if (dialogueFinished) {
					return;
				}
				// The next row and the next page start where this row ended.
				dialogueCharIndex += k;
			}
			// Clears the flag so the next page is laid out only after another key press.
			dialogueReady = false;

			break;
		default:
			break;
		}
	}

	/***** KEY PRESSED AND RELEASED *****/

	public void keyPressed(int keyCode) {

		// Every press sets keyPending, even a key with no mapping, which leaves lastKey as it was.
		keyPending = true;

		// Negative codes are handset key codes handled alongside the number keys; -7 and -6 are
		// also the codes commandAction sends.
		switch (keyCode) {
		case -7:
			lastKey = ACTION_OK;
			break;
		case -6:
			lastKey = ACTION_BACK;
			break;
		case -5:
		case Canvas.KEY_NUM5:
			lastKey = ACTION_FIRE;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			lastKey = ACTION_RIGHT;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			lastKey = ACTION_LEFT;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			lastKey = ACTION_DOWN;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			lastKey = ACTION_UP;
			break;
		case Canvas.KEY_STAR:
			lastKey = ACTION_STAR;
			break;
		case Canvas.KEY_NUM0:
			lastKey = ACTION_MAGIC;
			break;
		case Canvas.KEY_NUM1:
			lastKey = ACTION_JUMP_LEFT;
			break;
		case Canvas.KEY_NUM3:
			lastKey = ACTION_JUMP_RIGHT;
			break;
		default:
			break;
		}
	}

	/**
	 * Releasing any key clears lastKey at the end of the next update, so releasing one key stops a
	 * walk even if another is still held.
	 */
	public void keyReleased(int keyCode) {
		keyReleasedFlag = true;
	}
}
