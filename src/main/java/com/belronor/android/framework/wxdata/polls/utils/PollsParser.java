/*
 * Builds a question-of-the-day map from poll XML using Android SAX element listeners registered
 * once in the constructor for the qotd, question, answers and ans elements. Each question element
 * becomes a PollInfo, read from attributes and keyed by its qid. Each ans element becomes a
 * PollAnswerInfo that is appended to a list; that list is attached to the enclosing question when
 * answers closes. Small wrapper objects carry the object under construction from each start
 * callback to the matching end callback. The finished map is published to the questions field only
 * when the root element closes, and parsePollsXml then returns it.
 */
package com.belronor.android.framework.wxdata.polls.utils;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.belronor.android.framework.wxdata.polls.PollAnswerInfo;
import com.belronor.android.framework.wxdata.polls.PollInfo;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.utils.TypedWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * PollsParser is responsible for parsing polls XML feed.
 */
public class PollsParser {

    private static final String QOTD = "qotd";

    private static final String QUESTION = "question";

    private static final String QID = "qid";

    private static final String TXT = "txt";

    private static final String ANSWERS = "answers";

    private static final String ANSWER = "ans";

    private static final String AID = "aid";

    private static final String RSP_TOTAL = "rspTotal";

    private static final String INFO_TEXT = "infoTxt";

    private static final String INFO_URL = "infoUrl";

    private static final String CLOSE_UTC = "closeUtc";

    private static final String REQ_LOC = "reqLoc";

    /**
     * Holds the root element whose listener tree is built once and reused by every call to
     * parsePollsXml.
     */
    private RootElement root;

    /**
     * Assigned only when a qotd root closes, so it stays null until one document with that root
     * has been parsed fully.
     */
    private Map<String, PollInfo> questions = null;

    public PollsParser() {
        initPollsParser();
    }

    /**
     * Parsing runs synchronously through the root's content handler, so the listeners have already
     * filled questions by the time it is returned.
     */
    public Map<String, PollInfo> parsePollsXml(String xml) throws IOException, SAXException {
        Xml.parse(xml, root.getContentHandler());
        return questions;
    }

    private void initPollsParser() {
        root = new RootElement(QOTD);

        // The listeners are anonymous classes, so they share the map under construction through
        // this final wrapper rather than through a local variable.
        final TypedWrapper<Map<String, PollInfo>> pollsWrapper =
                new TypedWrapper<Map<String, PollInfo>>();

        root.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {
                // A fresh map at each root start keeps questions from different documents apart.
                pollsWrapper.v = new HashMap<String, PollInfo>();
            }

            public void end() {
                // Publishing at end, not start, means callers never see a half-built map; clearing
                // the wrapper drops this parser's working reference to it.
                questions = pollsWrapper.v;
                pollsWrapper.v = null;
            }
        });

        // register question item handlers
        initQuestionItem(root, pollsWrapper);
    }

    private void initQuestionItem(Element parent,
            final TypedWrapper<Map<String, PollInfo>> collection) {

        // Handles only question elements that are direct children of the root.
        Element questionElem = parent.getChild(QUESTION);

        // initialize poll item
        final TypedWrapper<PollInfo> question = new TypedWrapper<PollInfo>();

        // set listeners for poll related data
        questionElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {

                // Every attribute is read with an empty namespace URI, so the attributes must
                // carry no namespace prefix.
                question.v = new PollInfo();

                question.v.setCloseUtc(ServiceUtils.getLongValue(attributes.getValue("",
                        CLOSE_UTC)));
                question.v.setInfoText(attributes.getValue("", INFO_TEXT));
                question.v.setInfoUrl(attributes.getValue("", INFO_URL));
                question.v.setPollId(attributes.getValue("", QID));
                // Only a reqLoc value of exactly 1 marks the poll as needing a location; any other
                // integer gives false.
                question.v.setLocationRequired(1 == ServiceUtils.getIntValue(attributes.getValue("",
                        REQ_LOC)));
                question.v.setText(attributes.getValue("", TXT));
            }

            public void end() {
                // Questions are keyed by qid, so a later question with the same qid replaces the
                // earlier one in the map.
                collection.v.put(question.v.getPollId(), question.v);
                question.v = null;
            }
        });

        // add listener for answers of the poll
        initPollAnswerItem(questionElem, question);
    }

    /**
     * Registers handlers for an answers element directly inside a question and for ans elements
     * directly inside answers; the question wrapper must hold the PollInfo that question start
     * created.
     */
    private void initPollAnswerItem(Element parent, final TypedWrapper<PollInfo> question) {
        // Wrapper for poll answers list
        Element answersElem = parent.getChild(ANSWERS);

        // Holds the answer list between the answers start and end callbacks.
        final TypedWrapper<List<PollAnswerInfo>> pollAnswersWrapper =
                new TypedWrapper<List<PollAnswerInfo>>();

        answersElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {
                pollAnswersWrapper.v = new ArrayList<PollAnswerInfo>();
            }

            public void end() {
                // The list keeps document order, and it is attached only when answers closes, so a
                // question with no answers element gets no setAnswers call.
                question.v.setAnswers(pollAnswersWrapper.v);
                pollAnswersWrapper.v = null;
            }
        });

        Element answerElem = answersElem.getChild(ANSWER);

        // Holds the answer being built from its start callback until its end callback adds it to
        // the list.
        final TypedWrapper<PollAnswerInfo> answer = new TypedWrapper<PollAnswerInfo>();

        answerElem.setElementListener(new ElementListener() {

            public void start(Attributes attributes) {

                answer.v = new PollAnswerInfo();

                answer.v.setAnswerId(attributes.getValue("", AID));
                answer.v.setTxt(attributes.getValue("", TXT));
                // The response total is converted from the attribute text to an int.
                answer.v.setRspTotal(ServiceUtils.getIntValue(attributes.getValue("", RSP_TOTAL)));
            }

            public void end() {
                // Depends on the enclosing answers start having created the list.
                pollAnswersWrapper.v.add(answer.v);
                answer.v = null;
            }
        });
    }

}
