// Part of the plain gateway stand-in (stubs/): composes chat replies, feed cards, mind maps,
// quizzes, note pages and slides from the words of a request, in the shapes and within the limits
// that the app's clients (data/OkHttp*Api.kt) parse. No language model: the words are arranged, not understood.
package com.gardetia.munja.stub.gateway

import com.gardetia.munja.core.slides.SlidesLimits
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

// --- JSON ---------------------------------------------------------------------------------------

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key as String to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> throw IllegalArgumentException("not JSON: $value")
}

/** A JSON object of the pairs whose value is not null. */
internal fun obj(vararg fields: Pair<String, Any?>) = json(mapOf(*fields)) as JsonObject

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
internal fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull

// --- words --------------------------------------------------------------------------------------

private val WORD = Regex("[\\p{L}\\p{M}\\p{N}]+")
private val STOP = ("the and for with from into about what why how who when where which that this these those them they their " +
    "there are was were been being has have had does did can could would should will shall please tell explain show give make " +
    "want know need more less some any all its our your you me my we us not yes also very much many just like let lets " +
    "notes slides lesson lessons period quiz add use put write remove change keep turn rewrite include focus fewer").split(' ').toSet()
private val GREETINGS = setOf("hi", "hello", "hey", "hii", "namaste", "namaskar", "morning", "evening", "good", "thanks", "thank")

/** The content words of the texts, in order, each once. */
internal fun termsOf(vararg texts: String?): List<String> = texts.filterNotNull().flatMap { WORD.findAll(it).map { m -> m.value } }
    .filter { it.length > 2 && it.lowercase() !in STOP }.distinctBy { it.lowercase() }

internal fun cap(text: String) = text.replaceFirstChar { it.titlecase() }

/** What a request is about: its name, and at least three terms ([first]'s words, the name's, then [last]'s). */
internal class Topic(name: String, first: String? = null, last: String? = null) {
    val name = cap(name.trim()).take(64)
    val words = termsOf(first, name, last).take(6)
    val terms = (words + listOf("examples of ${words.firstOrNull() ?: this.name}", "uses of ${words.firstOrNull() ?: this.name}"))
        .take(maxOf(3, words.size))

    fun t(i: Int) = terms[i % terms.size]
}

// --- curriculum ---------------------------------------------------------------------------------

private val CURRICULUM: List<Triple<Int, String, List<String>>> = """
    7|Science|Nutrition in plants;Heat;Acids, bases and salts;Respiration in organisms
    7|Mathematics|Integers;Simple equations;Triangles and their properties
    7|History|New kings and kingdoms;The Mughal empire
    7|Geography|Air;Water
    8|Science|Crop production and management;Microorganisms;Combustion and flame;Force and pressure
    8|Mathematics|Rational numbers;Linear equations in one variable;Mensuration
    8|History|From trade to territory;Ruling the countryside
    8|Geography|Resources;Agriculture
    9|Science|Matter in our surroundings;The fundamental unit of life;Motion;Natural resources
    9|Mathematics|Number systems;Polynomials;Surface areas and volumes
    9|History|The French Revolution;Forest society and colonialism
    9|Geography|India: size and location;Drainage;Climate
""".trim().lines().map { it.trim().split('|') }.map { (g, s, c) -> Triple(g.toInt(), s, c.split(';')) }

private fun gradeRows(grade: Int) = CURRICULUM.filter { it.first == grade.coerceIn(7, 9) }

internal fun subjectsJson(grade: Int) = gradeRows(grade).map { obj("name" to it.second, "chapters" to it.third) }

internal fun curriculumJson() = CURRICULUM.map { it.first }.distinct().map { obj("grade" to it, "subjects" to subjectsJson(it)) }

/** The subject whose chapters share a word with the topic, if any. */
private fun subjectOf(topic: Topic) = CURRICULUM.firstOrNull { row ->
    row.third.any { chapter -> termsOf(chapter).any { w -> topic.terms.any { it.equals(w, ignoreCase = true) } } }
}?.second

// --- chat, feed, mind map, quiz -----------------------------------------------------------------

internal fun chat(message: String, me: Caller): JsonObject {
    val terms = termsOf(message).filter { it.lowercase() !in GREETINGS }
    val greeting = WORD.findAll(message).any { it.value.lowercase() in GREETINGS }
    val chapter = gradeRows(me.grade).flatMap { it.third }.firstOrNull { c -> termsOf(c).any { w -> terms.any { it.equals(w, true) } } }
    val (action, text) = when {
        terms.isEmpty() && greeting -> "greeted" to "## Hello, ${me.name}!\nWhat shall we study today? Ask me about any chapter of **grade ${me.grade}**."
        terms.isEmpty() -> "redirected" to "Let's keep to your lessons, ${me.name}. *Ask me about a chapter*, for example `${gradeRows(me.grade).first().third.first()}`."
        else -> "answered" to buildString {
            val t = Topic(terms.take(3).joinToString(" "), message).terms
            append("## ${cap(terms.take(3).joinToString(", "))}\n\n")
            append("You asked about ${terms.take(3).joinToString(", ") { "**$it**" }}. Here is a short study plan for *grade ${me.grade}*.\n\n")
            t.forEach { append("- **$it**: find where $it appears in your textbook and what it does.\n") }
            append("\n1. Read the lines about ${t[0]} aloud.\n2. Write one sentence that links ${t[0]} and ${t[1]}.\n3. Explain ${t[2]} to a friend in your own words.\n\n")
            append("```\n${t.joinToString(" -> ")}\n```\n")
            if (chapter != null) append("\nSee the chapter `$chapter`.")
        }
    }
    return obj("action" to action, "text" to text)
}

internal fun feedCards(grade: Int): List<JsonObject> {
    val rows = gradeRows(grade)
    return rows.flatMap { row -> row.third.map { row.second to it } }.flatMap { (subject, chapter) ->
        val slug = "$grade-" + termsOf(chapter).joinToString("-").lowercase()
        val terms = Topic(chapter).terms
        listOf(
            obj("id" to "lesson-$slug", "chapter" to chapter, "type" to "lesson", "title" to chapter,
                "keyPoints" to listOf("$subject, grade $grade", "Key words: ${terms.joinToString(", ")}", "Ask yourself how ${terms[0]} links to ${terms[1]}.")),
            obj("id" to "quiz-$slug", "chapter" to chapter, "type" to "quiz", "question" to "Which subject is \"$chapter\" a chapter of?",
                "options" to rows.map { it.second }, "correctIndex" to rows.indexOfFirst { it.second == subject },
                "explanation" to "\"$chapter\" is in $subject for grade $grade."),
        )
    }
}

private val CATEGORIES = listOf("structure", "person", "event", "cause", "outcome", "idea")

internal fun mindmap(phrase: String): JsonObject {
    if (termsOf(phrase).isEmpty()) return obj("status" to "out_of_scope", "message" to "Give me a school topic to map, like a chapter name.")
    val topic = Topic(phrase)
    val n = topic.name
    val branches = CATEGORIES.mapIndexed { i, category ->
        val (label, leaf) = when (category) {
            "structure" -> "What $n is made of" to { t: String -> "$t is one part of $n" }
            "person" -> "Who works with $n" to { t: String -> "someone who studies $t" }
            "event" -> "What happens in $n" to { t: String -> "$t changes" }
            "cause" -> "Why it happens" to { t: String -> "because of $t" }
            "outcome" -> "What it leads to" to { t: String -> "a result of $t" }
            else -> "The big idea" to { t: String -> "$n links $t to the rest" }
        }
        obj("category" to category, "label" to label.take(60), "detail" to "${cap(topic.t(i))} and $n",
            "leaves" to (0 until 3).map { k -> topic.t(i + k).let { obj("label" to cap(it), "detail" to leaf(it)) } })
    }
    return obj("topic" to n, "subtitle" to "A map of ${topic.terms.take(3).joinToString(", ")}", "branches" to branches)
}

internal fun quiz(body: JsonObject): JsonObject {
    val phrase = body.str("topic").orEmpty().trim()
    require(phrase.length in 1..120) { "topic must have 1 to 120 characters" }
    if (termsOf(phrase).isEmpty()) return obj("status" to "out_of_scope", "message" to "Let's practise a school topic, like a chapter name.")
    val topic = Topic(phrase)
    val asked = body.str("difficulty") ?: "mixed"
    val others = CURRICULUM.flatMap { row -> row.third.flatMap { termsOf(it) } }.distinctBy { it.lowercase() }
        .filter { w -> topic.terms.none { it.equals(w, true) } }
    val questions = (0 until (body.int("count") ?: 5).coerceIn(1, 25)).map { i ->
        val term = topic.t(i / 4)
        fun other(k: Int) = others[(i * 3 + k) % others.size]
        val level = if (asked == "mixed") listOf("easy", "medium", "hard")[i % 3] else asked
        val common = arrayOf("difficulty" to level, "explanation" to "\"$term\" is a key word of \"${topic.name}\".")
        when (i % 4) {
            0 -> {
                val options = listOf(term, other(0), other(1), other(2)).let { it.drop(i / 4 % 4) + it.take(i / 4 % 4) }
                obj("type" to "mcq", "prompt" to "Which of these words belongs to \"${topic.name}\"?", "options" to options,
                    "correctIndex" to options.indexOf(term), *common)
            }
            1 -> (i / 4 % 2 == 0).let { truth ->
                obj("type" to "truefalse", "prompt" to "\"${if (truth) term else other(0)}\" is a key word of \"${topic.name}\".", "answer" to truth, *common)
            }
            2 -> obj("type" to "fillblank", "answers" to listOf(term), *common,
                "prompt" to if (phrase.contains(term, true) && phrase.length > term.length) "Complete the topic: ${phrase.replace(term, "_____", true)}"
                else "Fill in the key word that starts with \"${term.first()}\" and has ${term.length} letters: _____")
            else -> obj("type" to "match", "prompt" to "Match each word to its clue.", *common,
                "pairs" to (topic.words.take(3) + other(0) + other(1)).take(4).map { obj("left" to it, "right" to "starts with \"${it.first().uppercase()}\", ${it.length} letters") })
        }
    }
    return obj("quiz" to obj("topic" to topic.name, "subject" to subjectOf(topic), "difficulty" to asked, "questions" to questions))
}

// --- notes --------------------------------------------------------------------------------------

private val NOTE_BLOCKS = listOf("keyIdea", "paragraph", "labelledFigure", "processFlow", "equationBand", "comparisonCards", "callout", "recapTicks", "questions")
private val PAGE_TITLES = listOf("What is %s?", "The parts of %s", "How %s works", "%s compared", "%s around us", "Recap: %s")
private val FIGURES = listOf("organicBlob", "cycle", "processArrows", "containerBox")
private val SIDES = listOf("left", "right", "top", "bottom")
private val MOTIFS = listOf(
    "plant" to "plant tree crop flower seed root stem", "animal" to "animal organism bird fish insect cell life",
    "drop" to "water rain drop river liquid drainage", "flame" to "heat fire flame combustion burn",
    "leaf" to "leaf leaves photosynthesis forest green", "sun" to "sun light solar energy climate",
    "flask" to "acid base salt chemical matter substance",
)

private fun motifOf(word: String) = MOTIFS.firstOrNull { (_, keys) -> keys.split(' ').any { word.lowercase().contains(it) } }?.first ?: "book"

private fun labels(topic: Topic) = topic.terms.take(4).mapIndexed { k, t ->
    obj("text" to cap(t).take(40), "detail" to "part ${k + 1} of ${topic.name}".take(60), "side" to SIDES[k % 4])
}

/** A page of five blocks; pages in a row take turns through all nine block types. */
internal fun notePage(i: Int, topic: Topic, kicker: String): JsonObject {
    val (a, b, c) = listOf(topic.t(i), topic.t(i + 1), topic.t(i + 2))
    val n = topic.name
    val blocks = (0 until 5).map { NOTE_BLOCKS[(i * 5 + it) % NOTE_BLOCKS.size] }.map { type ->
        when (type) {
            "keyIdea" -> obj("title" to "Key idea: ${cap(a)}".take(64), "lines" to listOf("$n is built around $a.", "$a and $b work together.", "Remember $c when you revise.").map { it.take(90) })
            "paragraph" -> obj("text" to "$n brings together ${topic.terms.joinToString(", ")}. Start with $a: notice where it appears, what it does and how it connects to $b. Then look for $c in examples from daily life.".take(420))
            "labelledFigure" -> obj("figure" to FIGURES[i % 4], "caption" to "The parts of $n".take(90), "labels" to labels(topic))
            "processFlow" -> obj("nodes" to topic.terms.take(4).map { cap(it).take(32) }, "note" to "Follow the arrows from $a to ${topic.terms.take(4).last()}.".take(110))
            "equationBand" -> obj("text" to "${cap(a)} + $b → $n".take(90))
            "comparisonCards" -> obj("cards" to listOf(a to b, b to a).map { (x, y) ->
                obj("title" to cap(x).take(36), "motif" to motifOf(x), "lines" to listOf("Part of $n", "Not the same as $y").map { it.take(70) })
            })
            "callout" -> listOf("remember", "tryAtHome", "lookClosely")[i % 3].let { variant ->
                obj("variant" to variant, "text" to when (variant) {
                    "remember" -> "Say $a and $b aloud before you write an answer."
                    "tryAtHome" -> "Find one example of $a at home and draw it."
                    else -> "Look closely at how $a changes $b."
                }.take(220))
            }
            "recapTicks" -> obj("items" to topic.terms.take(6).map { "I can explain $it".take(110) })
            else -> obj("title" to "Try these", "items" to listOf("What is $a?", "How is $a linked to $b?", "Give one example of $c.").map { it.take(140) })
        } .let { JsonObject(mapOf("type" to JsonPrimitive(type)) + it) }
    }
    return obj("index" to i, "kicker" to kicker.trim().take(40), "title" to PAGE_TITLES[i].format(cap(a)).take(64), "blocks" to blocks)
}

private fun nameOf(request: JsonObject, photos: Int) =
    listOf("topic", "chapter", "freeText", "title", "subject").firstNotNullOfOrNull { request.str(it) }?.take(64)
        ?: if (photos > 0) "Notes from $photos photo(s)" else throw IllegalArgumentException("say what the notes are about")

internal fun planNotes(me: Caller, body: JsonObject): Map<String, JsonElement> {
    val photos = body["photos"]?.jsonArray?.size ?: 0
    val topic = Topic(nameOf(body, photos), body.str("freeText"), "${body.str("chapter").orEmpty()} ${body.str("subject").orEmpty()}")
    val grade = body.int("grade") ?: me.grade
    val style = body.str("style") ?: "colourful"
    val pages = (0 until (body.int("pageCount") ?: 3).coerceIn(1, 6)).map { notePage(it, topic, "Page ${it + 1} · ${topic.name}") }
    val readBack = "${pages.size} page(s) of ${style.replace('_', ' ')} notes on ${topic.name} for grade $grade" + if (photos > 0) ", read from $photos photo(s)." else "."
    val about = arrayOf("grade" to grade, "subject" to body.str("subject"), "chapter" to body.str("chapter"), "topic" to body.str("topic"),
        "language" to (body.str("language") ?: "en"), "style" to style)
    val plan = obj("title" to topic.name, "subtitle" to "Grade $grade notes", *about, "readBack" to readBack, "pages" to pages.map { p ->
        obj("title" to p["title"], "kicker" to p["kicker"], "outline" to p["blocks"]!!.jsonArray.map { it.jsonObject["type"] })
    })
    val source = if (photos > 0) "photos" else if (body.str("topic") != null || body.str("freeText") != null) "topic" else "curriculum"
    return obj("title" to topic.name, *about, "source" to source, "pages" to pages, "versions" to emptyList<Any>(), "sharedTo" to emptyList<Any>(), "plan" to plan)
}

/** The page again, built around the instruction's words first. */
internal fun refinePage(set: JsonObject, page: JsonObject, instruction: String) =
    notePage(page.int("index")!!, Topic(set.str("topic") ?: set.str("chapter") ?: set.str("title")!!, instruction), instruction.ifBlank { "Refined" })

// --- slides -------------------------------------------------------------------------------------

private val SLIDE_ORDER = listOf("titleCard", "askTheClass", "bigIdea", "labelledFigure", "wordEquation", "boardMoment", "activityCard", "workOut", "compareTwo", "recapTicks")
private val ACTS = mapOf("titleCard" to "hook", "askTheClass" to "hook", "activityCard" to "try", "workOut" to "try", "compareTwo" to "check", "recapTicks" to "wrap")
private val EXTRA_SLIDES = mapOf("more_practice" to listOf("workOut", "activityCard"), "more_explaining" to listOf("bigIdea", "boardMoment"))

internal fun slide(i: Int, type: String, topic: Topic, grade: Int): JsonObject {
    val (a, b, c) = listOf(topic.t(i), topic.t(i + 1), topic.t(i + 2))
    val n = topic.name
    val block: JsonObject = when (type) {
        "titleCard" -> obj("heading" to n, "subline" to "Grade $grade · ${topic.terms.take(3).joinToString(", ")}".take(90))
        "bigIdea" -> obj("sentence" to "$n connects $a with $b.".take(120), "tag" to cap(a).take(24))
        "askTheClass" -> obj("question" to "What do you already know about $a?".take(140), "instruction" to "Think for a minute, then tell your partner.")
        "labelledFigure" -> obj("figure" to FIGURES[i % 4], "caption" to "The parts of $n".take(90), "labels" to labels(topic))
        "wordEquation" -> obj("left" to "${cap(a)} + $b".take(90), "right" to n, "condition" to "with $c".take(60))
        "boardMoment" -> obj("boardText" to "$n: ${topic.terms.joinToString(" · ")}".take(160), "instruction" to "Copy this into your notebook")
        "activityCard" -> obj("instruction" to "In pairs, list three examples of $a and one of $b.".take(140),
            "materials" to listOf("Notebook", "Pencil", "Cards: ${cap(a)}".take(32)), "pairing" to "Pairs", "timerSeconds" to 180)
        "workOut" -> obj("title" to "Work it out: ${cap(a)}".take(64), "items" to topic.terms.take(3).map {
            obj("prompt" to "Where do you see $it in $n?".take(140), "answer" to "Look for $it in the example on the board.".take(110))
        })
        "compareTwo" -> obj("cards" to listOf(a to b, b to a).map { (x, y) ->
            obj("title" to cap(x).take(36), "motif" to motifOf(x), "lines" to listOf("Part of $n", "Not the same as $y").map { it.take(70) })
        })
        else -> obj("items" to topic.terms.take(5).map { "I can explain $it".take(110) }, "homework" to "Write five lines on $n.".take(140), "teaser" to "Next time: more on $c.".take(110))
    }
    val title = if (type == "titleCard") n else cap(type.replace(Regex("[A-Z]")) { " " + it.value.lowercase() }) + ": " + cap(a)
    return JsonObject(obj("index" to i, "act" to (ACTS[type] ?: "teach"), "block" to type, "title" to title.take(64), "seconds" to 60,
        "optional" to (type == "compareTwo"), "pairedWithNext" to (type == "askTheClass"), "aside" to false, "cue" to "Start from $a, end on $b.".take(140),
        "back" to obj("ask" to "Who can say what $a means?", "do" to "Point to $a on the card.", "watchFor" to "Mixing up $a and $b.")) + block)
}

/** Shares the period, less the planned spare, among the slides. */
private fun timed(slides: List<JsonObject>, minutes: Int): List<JsonObject> {
    val each = (minutes * 60 - SlidesLimits.targetSpareSeconds(minutes)) / slides.size
    return slides.map { s -> JsonObject(s + ("seconds" to JsonPrimitive(each.coerceIn(60, if (s.str("block") == "activityCard") 600 else 480)))) }
}

/** The period less the seconds of the slides not set aside. */
internal fun spareFor(deck: JsonObject) = (deck.int("durationMinutes")!! * 60 - deck["slides"]!!.jsonArray.map { it.jsonObject }
    .filter { it["aside"] != JsonPrimitive(true) }.sumOf { it.int("seconds")!! }).coerceAtLeast(0)

private fun withSpare(fields: Map<String, JsonElement>) = fields + ("spareSeconds" to JsonPrimitive(spareFor(JsonObject(fields))))

internal fun planDeck(me: Caller, body: JsonObject, source: Map<String, JsonElement>?): Map<String, JsonElement> {
    val request = source?.let { JsonObject(it + body) } ?: body
    val topic = Topic(nameOf(request, request["photos"]?.jsonArray?.size ?: 0), body.str("freeText"), "${request.str("chapter").orEmpty()} ${request.str("subject").orEmpty()}")
    val grade = body.int("grade") ?: me.grade
    val minutes = SlidesLimits.snapDuration(body.int("durationMinutes") ?: 40)
    val shape = body.str("shape") ?: "balanced"
    val count = SlidesLimits.shapePreview(minutes).slides
    val extra = EXTRA_SLIDES[shape] ?: listOf("bigIdea", "workOut")
    val types = if (count <= SLIDE_ORDER.size) SLIDE_ORDER.take(count - 1) + "recapTicks"
    else SLIDE_ORDER.dropLast(1) + List(count - SLIDE_ORDER.size) { extra[it % 2] } + "recapTicks"
    val slides = timed(types.mapIndexed { i, type -> slide(i, type, topic, grade) }, minutes)
    return withSpare(obj("title" to topic.name, "grade" to grade, "subject" to request.str("subject"), "chapter" to request.str("chapter"),
        "topic" to request.str("topic"), "language" to (body.str("language") ?: "en"), "shape" to shape, "durationMinutes" to minutes,
        "sourceNoteId" to body.str("sourceNoteId"), "slides" to slides, "versions" to emptyList<Any>(),
        "planMessage" to "${slides.size} cards for a $minutes-minute period on ${topic.name}."))
}

/** The deck's slides (or one of them) again, built around the instruction's words first, keeping their timing. */
internal fun refineDeck(deck: JsonObject, scope: JsonObject, instruction: String): Map<String, JsonElement> {
    val topic = Topic(deck.str("topic") ?: deck.str("chapter") ?: deck.str("title")!!, instruction)
    val only = if (scope.str("kind") == "slide") scope.int("index")!! else null
    val slides = deck["slides"]!!.jsonArray.map { it.jsonObject }.also { if (only != null) it[only] }.map { old ->
        if (only != null && old.int("index") != only) old
        else JsonObject(slide(old.int("index")!!, old.str("block")!!, topic, deck.int("grade") ?: 0) + mapOf("seconds" to old["seconds"]!!, "aside" to old["aside"]!!))
    }
    return withSpare(mapOf("slides" to JsonArray(slides), "durationMinutes" to deck["durationMinutes"]!!))
}

internal fun retimeDeck(deck: JsonObject, minutes: Int): Map<String, JsonElement> {
    val snapped = SlidesLimits.snapDuration(minutes)
    val slides = timed(deck["slides"]!!.jsonArray.map { it.jsonObject }, snapped)
    return withSpare(mapOf("slides" to JsonArray(slides), "durationMinutes" to JsonPrimitive(snapped)))
}
