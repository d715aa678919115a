/*
 * Stands in for a remote notes service with fixed, in-memory content. Every call first suspends
 * for a per-operation delay from the companion object, then returns an outcome built from
 * companion data. Each outcome is Ok except when refine returns Failure. The companion holds one
 * six-page set, NUTRITION_PAGES, and derives STOMATA_PAGE_3 and PLAN_PAGES from it. plan, page,
 * get and restore all serve slices or copies of those same pages, whatever chapter, topic or id is
 * asked for. Nothing changes between calls: rename, delete and duplicate report success without
 * touching SAMPLE_LIBRARY, and no method reads the session.
 */
package com.gardetia.munja.data

import com.gardetia.munja.core.notes.CalloutVariant
import com.gardetia.munja.core.notes.CardMotif
import com.gardetia.munja.core.notes.ComparisonCard
import com.gardetia.munja.core.notes.CurriculumGrade
import com.gardetia.munja.core.notes.CurriculumSubject
import com.gardetia.munja.core.notes.FigureLabel
import com.gardetia.munja.core.notes.FigureShape
import com.gardetia.munja.core.notes.LabelSide
import com.gardetia.munja.core.notes.NoteBlock
import com.gardetia.munja.core.notes.NoteLanguage
import com.gardetia.munja.core.notes.NotePage
import com.gardetia.munja.core.notes.NotePlan
import com.gardetia.munja.core.notes.NotePlanPage
import com.gardetia.munja.core.notes.NoteSet
import com.gardetia.munja.core.notes.NoteSource
import com.gardetia.munja.core.notes.NoteStyle
import com.gardetia.munja.core.notes.NoteVersion
import com.gardetia.munja.core.notes.NotesLimits
import com.gardetia.munja.core.notes.NotesPlanRequest
import com.gardetia.munja.core.notes.RefineScope
import com.gardetia.munja.core.notes.SavedNoteSet
import com.gardetia.munja.core.ports.NotesAckOutcome
import com.gardetia.munja.core.ports.NotesApi
import com.gardetia.munja.core.ports.NotesCurriculumOutcome
import com.gardetia.munja.core.ports.NotesDuplicateOutcome
import com.gardetia.munja.core.ports.NotesListOutcome
import com.gardetia.munja.core.ports.NotesPageOutcome
import com.gardetia.munja.core.ports.NotesPlanOutcome
import com.gardetia.munja.core.ports.NotesRefineOutcome
import com.gardetia.munja.core.ports.NotesSetOutcome
import com.gardetia.munja.core.session.Session
import kotlinx.coroutines.delay

/**
 * Sample-mode [NotesApi]: serves a canned curriculum, a canned library and a 6-page
 * Nutrition in Plants set, each after a short delay.
 */
class SampleNotesApi : NotesApi {

    /**
     * Returns the fixed three-grade SAMPLE_CURRICULUM after CURRICULUM_DELAY_MS, with no filtering
     * by session.
     */
    override suspend fun curriculum(session: Session): NotesCurriculumOutcome {
        // The kotlinx delay is cancellable. If the calling coroutine is cancelled during this
        // wait, a CancellationException is thrown instead of an outcome being returned, and the
        // same holds for every delay below.
        delay(CURRICULUM_DELAY_MS)
        return NotesCurriculumOutcome.Ok(SAMPLE_CURRICULUM)
    }

    /**
     * Builds a plan that echoes the request's grade, subject, chapter, topic, language and style.
     * Its page outline always comes from the Nutrition sample, and it always hands out
     * SAMPLE_NOTE_ID as the note id.
     */
    override suspend fun plan(
        session: Session,
        request: NotesPlanRequest,
    ): NotesPlanOutcome {
        delay(PLAN_DELAY_MS)
        // The count is clamped to the NotesLimits range first, and both pageCount and the take
        // below use the clamped value.
        val pageCount = request.pageCount.coerceIn(NotesLimits.MIN_PAGES, NotesLimits.MAX_PAGES)
        // The title falls back from chapter to topic to NUTRITION_TITLE, so chapter null and topic
        // "Leaves" give "Leaves". PLAN_PAGES has only six entries, so a clamped pageCount above
        // six still yields six plan pages, and pages.size can then be smaller than pageCount.
        val plan = NotePlan(
            title = request.chapter ?: request.topic ?: NUTRITION_TITLE,
            subtitle = "Class ${request.grade} - chapter notes",
            grade = request.grade,
            subject = request.subject,
            chapter = request.chapter,
            topic = request.topic,
            language = request.language,
            style = request.style,
            pageCount = pageCount,
            pages = PLAN_PAGES.take(pageCount),
            readBack = readBackFor(request),
        )
        // readBackFor runs a second time here; it depends only on request.photos, so the plan's
        // copy and this one always carry the same text.
        return NotesPlanOutcome.Ok(SAMPLE_NOTE_ID, plan, readBackFor(request))
    }

    /**
     * Serves one page of the sample set by position. noteId is not read, so every note id gets
     * Nutrition pages.
     */
    override suspend fun page(
        session: Session,
        noteId: String,
        pageIndex: Int,
    ): NotesPageOutcome {
        // The wait applies per call, so six page requests made one after another spend 4.2 seconds
        // in delay.
        delay(PAGE_DELAY_MS)
        // Any index outside 0..5 gets the recap page relabelled with the requested index.
        // pageIndex 7 returns "Quick Recap" with index 7, and -1 returns it with index -1, so this
        // call never fails.
        val page = NUTRITION_PAGES.getOrNull(pageIndex) ?: NUTRITION_PAGES.last().copy(index = pageIndex)
        return NotesPageOutcome.Ok(page)
    }

    /**
     * The returned pages are the stored sample pages themselves, except in the stomata case; the
     * version label and message only describe which scope was asked for.
     */
    override suspend fun refine(
        session: Session,
        noteId: String,
        scope: RefineScope,
        instruction: String,
    ): NotesRefineOutcome {
        // REFINE_DELAY_MS is the longest wait in this class, 1.5 seconds.
        delay(REFINE_DELAY_MS)
        // A stomata request always returns page 3 with the stoma diagram, whatever the scope
        if (instruction.contains("stomata", ignoreCase = true)) {
            // The page list holds only the altered copy, which keeps index 2. The version has
            // index 0 and timestamp SAMPLE_NOW.
            return NotesRefineOutcome.Ok(
                listOf(STOMATA_PAGE_3),
                NoteVersion(0, "Labelled stomata diagram", SAMPLE_NOW),
                "Done - page 3 has a labelled stomata diagram now. Nothing else changed.",
            )
        }
        // Page scope maps to zero or one page; an index past the end, such as Page(9), gives an
        // empty list rather than an exception.
        val pages = when (scope) {
            is RefineScope.Page -> listOfNotNull(NUTRITION_PAGES.getOrNull(scope.index))
            // Whole-set scope returns all six pages exactly as stored.
            RefineScope.WholeSet -> NUTRITION_PAGES
        }
        // Only an out-of-range Page index reaches this, since WholeSet always yields six pages.
        if (pages.isEmpty()) return NotesRefineOutcome.Failure("Nothing changed")
        // Every non-stomata refine reports the same version: index 0, label "Another pass",
        // timestamp SAMPLE_NOW.
        val version = NoteVersion(0, "Another pass", SAMPLE_NOW)
        // The message uses the 1-based page number, so Page(2) becomes "page 3" while the page
        // list above used index 2.
        val target = when (scope) {
            is RefineScope.Page -> "page ${scope.index + 1}"
            RefineScope.WholeSet -> "the whole set"
        }
        return NotesRefineOutcome.Ok(pages, version, "Done - I went over $target again.")
    }

    /**
     * Returns the six canned library entries. rename, delete and duplicate never modify
     * SAMPLE_LIBRARY, so this list is the same on every call.
     */
    override suspend fun list(session: Session): NotesListOutcome {
        delay(LIST_DELAY_MS)
        return NotesListOutcome.Ok(SAMPLE_LIBRARY)
    }

    /**
     * Opens a saved set through sampleSet, so an id not in SAMPLE_LIBRARY still succeeds, with
     * default metadata.
     */
    override suspend fun get(session: Session, noteId: String): NotesSetOutcome {
        delay(GET_DELAY_MS)
        return NotesSetOutcome.Ok(sampleSet(noteId))
    }

    /**
     * Returns exactly what get returns for noteId, after the same GET_DELAY_MS; versionIndex plays
     * no part in the result.
     */
    override suspend fun restore(
        session: Session,
        noteId: String,
        versionIndex: Int,
    ): NotesSetOutcome {
        delay(GET_DELAY_MS)
        return NotesSetOutcome.Ok(sampleSet(noteId))
    }

    /**
     * Acknowledges after ACK_DELAY_MS without storing the new title, so list and get keep
     * reporting the old one.
     */
    override suspend fun rename(
        session: Session,
        noteId: String,
        title: String,
    ): NotesAckOutcome {
        delay(ACK_DELAY_MS)
        return NotesAckOutcome.Ok
    }

    /**
     * Acknowledges without removing anything, so the entry still appears in list and still opens
     * through get.
     */
    override suspend fun delete(session: Session, noteId: String): NotesAckOutcome {
        delay(ACK_DELAY_MS)
        return NotesAckOutcome.Ok
    }

    /**
     * Always answers with the fixed id "nt-sample-nutrition-copy", whatever noteId or title is
     * given. That id is not in SAMPLE_LIBRARY, so opening it with get falls to the sampleSet
     * defaults and yields the full six-page set whose id is SAMPLE_NOTE_ID.
     */
    override suspend fun duplicate(
        session: Session,
        noteId: String,
        title: String?,
    ): NotesDuplicateOutcome {
        delay(ACK_DELAY_MS)
        return NotesDuplicateOutcome.Ok("nt-sample-nutrition-copy")
    }

    /** The canned set behind a library open / restore. */
    private fun sampleSet(noteId: String): NoteSet {
        // Finds library metadata by exact id match. For an unknown id the result is null, and
        // every field below then takes its Nutrition default.
        val meta = SAMPLE_LIBRARY.firstOrNull { it.id == noteId }
        // The count comes from the entry, or six when there is none, clamped to 1..6, and pages
        // are always taken from the start of NUTRITION_PAGES. An entry with pageCount 4 gets the
        // first four Nutrition pages whatever its title or subject, and a count of 0 or 10 would
        // give 1 or 6 pages.
        val pages = NUTRITION_PAGES.take((meta?.pageCount ?: NUTRITION_PAGES.size).coerceIn(1, NUTRITION_PAGES.size))
        // chapter repeats the entry's title, and style and source are fixed. pageCount is the size
        // of the page list actually taken, not the stored count, so the two always agree. The
        // single version is dated one DAY before SAMPLE_NOW.
        return NoteSet(
            id = meta?.id ?: SAMPLE_NOTE_ID,
            title = meta?.title ?: NUTRITION_TITLE,
            grade = meta?.grade ?: 7,
            subject = meta?.subject ?: "Science",
            chapter = meta?.title ?: NUTRITION_TITLE,
            language = meta?.language ?: NoteLanguage.English,
            style = NoteStyle.Colourful,
            pageCount = pages.size,
            source = NoteSource.Curriculum,
            pages = pages,
            versions = listOf(NoteVersion(0, "First draft", SAMPLE_NOW - DAY)),
            updatedAtMillis = meta?.updatedAtMillis ?: SAMPLE_NOW,
        )
    }

    /**
     * Only counts the photos and always names NUTRITION_TITLE. With no photos there is nothing to
     * read back, so the result is null.
     */
    private fun readBackFor(request: NotesPlanRequest): String? =
        when {
            request.photos.isEmpty() -> null
            request.photos.size == 1 -> "I read 1 page - it looks like $NUTRITION_TITLE."
            else -> "I read ${request.photos.size} pages - they look like $NUTRITION_TITLE."
        }

    /**
     * Companion properties initialise top to bottom. STOMATA_PAGE_3 and PLAN_PAGES read
     * NUTRITION_PAGES, and PLAN_PAGES also reads PLAN_TITLES, so those must stay below what they
     * read.
     */
    companion object {
        /**
         * Shared id of the sample set: plan returns it, sampleSet falls back to it, and it heads
         * SAMPLE_LIBRARY. As a result, get on a freshly planned id finds that first entry's
         * metadata.
         */
        const val SAMPLE_NOTE_ID = "nt-sample-nutrition"
        const val NUTRITION_TITLE = "Nutrition in Plants"

        /**
         * Per-call waits in milliseconds; acknowledgements wait least, listing and opening a
         * little longer, plan and page longer still, and refine longest.
         */
        const val CURRICULUM_DELAY_MS = 350L
        const val PLAN_DELAY_MS = 900L
        const val PAGE_DELAY_MS = 700L
        const val REFINE_DELAY_MS = 1_500L
        const val LIST_DELAY_MS = 250L
        const val GET_DELAY_MS = 250L
        const val ACK_DELAY_MS = 200L

        /**
         * Milliseconds in one day, 24 × 60 × 60 × 1000, used to spread timestamps back from
         * SAMPLE_NOW.
         */
        private const val DAY = 86_400_000L
        /**
         * A fixed epoch-millisecond clock behind every timestamp here, so sample output is
         * identical on each run instead of following the device time.
         */
        const val SAMPLE_NOW = 1_756_200_000_000L

        /** The 6-page Nutrition in Plants sample set. */
        val NUTRITION_PAGES: List<NotePage> = listOf(
            // Page 1 - The big idea
            NotePage(
                index = 0,
                kicker = "CBSE · Class 7 Science",
                title = NUTRITION_TITLE,
                blocks = listOf(
                    NoteBlock.LabelledFigure(
                        figure = FigureShape.OrganicBlob,
                        caption = "A green leaf catching sunlight.",
                        labels = listOf(
                            FigureLabel("Sunlight", "the energy source", LabelSide.Top),
                            FigureLabel("Leaf", "where the food is made", LabelSide.Left),
                        ),
                    ),
                    NoteBlock.KeyIdea(
                        title = "Key idea",
                        lines = listOf("Plants make their own food using sunlight, water and carbon dioxide."),
                    ),
                    NoteBlock.ComparisonCards(
                        cards = listOf(
                            ComparisonCard(
                                title = "How leaves make food",
                                motif = CardMotif.Leaf,
                                lines = listOf("Sunlight, water and air become glucose inside a green leaf."),
                            ),
                            ComparisonCard(
                                title = "Other ways plants feed",
                                motif = CardMotif.Plant,
                                lines = listOf("Some plants take food from a host, an insect or dead matter."),
                            ),
                            ComparisonCard(
                                title = "Where the food goes",
                                motif = CardMotif.Drop,
                                lines = listOf("Glucose moves to the stem and roots and is stored as starch."),
                            ),
                        ),
                    ),
                ),
            ),
            // Page 2 - Anatomy
            NotePage(
                index = 1,
                kicker = "See it clearly",
                title = "The Leaf, Labelled",
                blocks = listOf(
                    NoteBlock.Paragraph("A leaf is a tiny food factory. The diagram is not to scale."),
                    NoteBlock.LabelledFigure(
                        figure = FigureShape.OrganicBlob,
                        caption = "Inside a leaf, seen up close.",
                        labels = listOf(
                            FigureLabel("Cuticle", "waxy, protective layer", LabelSide.Left),
                            FigureLabel("Chlorophyll", "traps sunlight", LabelSide.Left),
                            FigureLabel("Veins", "carry water and food", LabelSide.Right),
                            FigureLabel("Stomata", "tiny gas pores", LabelSide.Right),
                        ),
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.LookClosely,
                        title = "Look closely",
                        text = "Most stomata are on the underside of the leaf. They let carbon dioxide enter.",
                    ),
                    NoteBlock.KeyIdea(
                        title = "Key points",
                        lines = listOf("Veins bring water.", "Chlorophyll catches light.", "Stomata exchange gases."),
                    ),
                ),
            ),
            // Page 3 - The process
            NotePage(
                index = 2,
                kicker = "The main process",
                title = "Photosynthesis",
                blocks = listOf(
                    NoteBlock.Paragraph(
                        "Photosynthesis means putting together with light. Green leaves use light " +
                            "energy to build glucose, the plant's own food.",
                    ),
                    NoteBlock.EquationBand("sunlight + CO₂ + water → glucose + O₂"),
                    NoteBlock.LabelledFigure(
                        figure = FigureShape.ProcessArrows,
                        caption = "Inputs go in; food and oxygen come out.",
                        labels = listOf(
                            FigureLabel("Sunlight", "energy in", LabelSide.Top),
                            FigureLabel("Water", "up from the roots", LabelSide.Left),
                            FigureLabel("Glucose", "the plant's food", LabelSide.Bottom),
                            FigureLabel("Oxygen", "released to the air", LabelSide.Right),
                        ),
                    ),
                    NoteBlock.ComparisonCards(
                        cards = listOf(
                            ComparisonCard(
                                title = "What goes in?",
                                motif = CardMotif.Drop,
                                lines = listOf("Carbon dioxide enters through the stomata.", "Roots absorb water from the soil."),
                            ),
                            ComparisonCard(
                                title = "What comes out?",
                                motif = CardMotif.Sun,
                                lines = listOf("Glucose stores energy.", "Oxygen is released into the air."),
                            ),
                        ),
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.Remember,
                        title = "Remember!",
                        text = "Only green parts with chlorophyll can photosynthesise. Sunlight provides the energy.",
                    ),
                ),
            ),
            // Page 4 - Other ways of feeding
            NotePage(
                index = 3,
                kicker = "Not all plants feed alike",
                title = "Other Ways Plants Feed",
                blocks = listOf(
                    NoteBlock.Paragraph(
                        "Some plants cannot make all the food they need. Their structure gives us " +
                            "clues about how they obtain nutrients.",
                    ),
                    NoteBlock.ComparisonCards(
                        cards = listOf(
                            ComparisonCard(
                                title = "Cuscuta · parasite",
                                motif = CardMotif.Plant,
                                lines = listOf("Yellow, thread-like stems coil around a host plant.", "It takes ready-made food from the host."),
                            ),
                            ComparisonCard(
                                title = "Pitcher plant · insect trap",
                                motif = CardMotif.Flask,
                                lines = listOf("A leaf forms a pitcher that insects slip into.", "The plant digests them for nitrogen."),
                            ),
                            ComparisonCard(
                                title = "Fungi · saprotrophs",
                                motif = CardMotif.Drop,
                                lines = listOf("Fungi release digestive juices onto dead matter.", "Then they absorb the dissolved nutrients."),
                            ),
                        ),
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.LookClosely,
                        title = "Spot the difference",
                        text = "A parasite feeds on a living host. A saprotroph feeds on dead and decaying matter.",
                    ),
                ),
            ),
            // Page 5 - Food movement
            NotePage(
                index = 4,
                kicker = "From source to storage",
                title = "Where the Food Goes",
                blocks = listOf(
                    NoteBlock.Paragraph(
                        "Glucose made in a leaf can be used at once for energy, or changed into " +
                            "starch and stored. Special tubes carry it to every growing part.",
                    ),
                    NoteBlock.ProcessFlow(
                        nodes = listOf("Leaf makes glucose", "Stem carries food", "Root stores starch"),
                        note = "The food travels through the phloem.",
                    ),
                    NoteBlock.KeyIdea(
                        title = "Source → transport → store",
                        lines = listOf("Leaves are the source.", "Phloem is the transport tissue.", "Roots, fruits and seeds can be storage organs."),
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.TryAtHome,
                        title = "Try at home",
                        text = "Place a leaf in darkness for two days, then test it for starch. What do you predict?",
                    ),
                ),
            ),
            // Page 6 - Check
            NotePage(
                index = 5,
                kicker = "Check your understanding",
                title = "Quick Recap",
                blocks = listOf(
                    NoteBlock.RecapTicks(
                        items = listOf(
                            "Green plants are autotrophs: they make their own food.",
                            "Chlorophyll traps energy from sunlight.",
                            "Photosynthesis uses carbon dioxide and water.",
                            "Stomata allow gases to move in and out.",
                            "Glucose may be stored as starch.",
                        ),
                    ),
                    NoteBlock.Questions(
                        title = "Try these",
                        items = listOf(
                            "Why are leaves called the food factories of plants?",
                            "Draw and label one stomatal pore and its guard cells.",
                            "How is a parasite different from a saprotroph?",
                        ),
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.LookClosely,
                        title = "One-minute challenge",
                        text = "Explain photosynthesis without saying food factory. Use the equation to help you.",
                    ),
                    NoteBlock.Callout(
                        variant = CalloutVariant.TryAtHome,
                        title = "Teacher tip",
                        text = "Ask learners to point to each input and output on a real potted plant near a window.",
                    ),
                ),
            ),
        )

        /** Page 3's first three blocks followed by a labelled stoma diagram. */
        private val STOMATA_PAGE_3: NotePage = NUTRITION_PAGES[2].let { page ->
            page.copy(
                blocks = page.blocks.take(3) + NoteBlock.LabelledFigure(
                    figure = FigureShape.OrganicBlob,
                    caption = "One stoma, seen from below.",
                    labels = listOf(
                        FigureLabel("Guard cell", "opens and closes the pore", LabelSide.Left),
                        FigureLabel("Stomatal pore", "gases pass through here", LabelSide.Right),
                        FigureLabel("Chloroplast", "catches light inside the guard cell", LabelSide.Right),
                    ),
                ),
            )
        }

        /**
         * Short plan headings, matched to NUTRITION_PAGES by position. They differ from the page
         * titles; for example, the page titled Nutrition in Plants is headed "What plants eat".
         */
        private val PLAN_TITLES: List<String> = listOf(
            "What plants eat",
            "The leaf, labelled",
            "Photosynthesis",
            "Other ways plants feed",
            "Where the food goes",
            "Quick recap",
        )

        /**
         * Each plan entry copies its page's kicker and lists each block's type in order, so page 1
         * outlines three blocks and page 2 four. PLAN_TITLES[i] is read by position, so a seventh
         * page without a seventh title would throw IndexOutOfBoundsException while the companion
         * initialises.
         */
        val PLAN_PAGES: List<NotePlanPage> =
            NUTRITION_PAGES.mapIndexed { i, page ->
                NotePlanPage(title = PLAN_TITLES[i], kicker = page.kicker, outline = page.blocks.map { it.type })
            }

        /**
         * Entries are ordered newest first, 1, 4, 12, 16, 20 and 23 days before SAMPLE_NOW. Only
         * the first id is the one plan hands out, yet sampleSet gives every listed id the
         * Nutrition pages, trimmed to that entry's page count.
         */
        val SAMPLE_LIBRARY: List<SavedNoteSet> = listOf(
            SavedNoteSet(SAMPLE_NOTE_ID, NUTRITION_TITLE, 7, NoteLanguage.English, 6, SAMPLE_NOW - DAY, "Science"),
            SavedNoteSet("nt-sample-french", "The French Revolution", 9, NoteLanguage.English, 6, SAMPLE_NOW - 4 * DAY, "History"),
            SavedNoteSet("nt-sample-water", "Water in Our Lives", 5, NoteLanguage.English, 5, SAMPLE_NOW - 12 * DAY, "Science"),
            SavedNoteSet("nt-sample-marathi", "प्रकाशसंश्लेषण", 7, NoteLanguage.Marathi, 6, SAMPLE_NOW - 16 * DAY, "Science"),
            SavedNoteSet("nt-sample-angles", "Types of Angles", 6, NoteLanguage.English, 4, SAMPLE_NOW - 20 * DAY, "Mathematics"),
            SavedNoteSet("nt-sample-acids", "Acids, Bases and Salts", 7, NoteLanguage.English, 6, SAMPLE_NOW - 23 * DAY, "Science"),
        )

        /**
         * Three grades, 6 to 8, each with Science, Mathematics and Social Science. Grade 7 Science
         * lists NUTRITION_TITLE itself, so choosing it as the chapter yields a plan titled like
         * the sample set.
         */
        val SAMPLE_CURRICULUM: List<CurriculumGrade> = listOf(
            CurriculumGrade(
                grade = 6,
                subjects = listOf(
                    CurriculumSubject(
                        "Science",
                        listOf(
                            "Food: Where Does It Come From?",
                            "Components of Food",
                            "Separation of Substances",
                            "Getting to Know Plants",
                            "Light, Shadows and Reflections",
                        ),
                    ),
                    CurriculumSubject(
                        "Mathematics",
                        listOf(
                            "Knowing Our Numbers",
                            "Whole Numbers",
                            "Fractions",
                            "Basic Geometrical Ideas",
                            "Understanding Elementary Shapes",
                        ),
                    ),
                    CurriculumSubject(
                        "Social Science",
                        listOf(
                            "What, Where, How and When?",
                            "In the Earliest Cities",
                            "Rural Livelihoods",
                            "Maps",
                            "Our Country India",
                        ),
                    ),
                ),
            ),
            CurriculumGrade(
                grade = 7,
                subjects = listOf(
                    CurriculumSubject(
                        "Science",
                        listOf(
                            NUTRITION_TITLE,
                            "Nutrition in Animals",
                            "Heat",
                            "Acids, Bases and Salts",
                            "Weather, Climate and Adaptations",
                            "Respiration in Organisms",
                        ),
                    ),
                    CurriculumSubject(
                        "Mathematics",
                        listOf(
                            "Integers",
                            "Fractions and Decimals",
                            "Data Handling",
                            "Simple Equations",
                            "Lines and Angles",
                        ),
                    ),
                    CurriculumSubject(
                        "Social Science",
                        listOf(
                            "Tracing Changes Through a Thousand Years",
                            "New Kings and Kingdoms",
                            "Our Environment",
                            "Role of the Government in Health",
                        ),
                    ),
                ),
            ),
            CurriculumGrade(
                grade = 8,
                subjects = listOf(
                    CurriculumSubject(
                        "Science",
                        listOf(
                            "Crop Production and Management",
                            "Microorganisms",
                            "Combustion and Flame",
                            "Cell Structure and Functions",
                            "Force and Pressure",
                        ),
                    ),
                    CurriculumSubject(
                        "Mathematics",
                        listOf(
                            "Rational Numbers",
                            "Linear Equations in One Variable",
                            "Understanding Quadrilaterals",
                            "Squares and Square Roots",
                            "Mensuration",
                        ),
                    ),
                    CurriculumSubject(
                        "Social Science",
                        listOf(
                            "How, When and Where",
                            "From Trade to Territory",
                            "Resources",
                            "The Indian Constitution",
                            "Agriculture",
                        ),
                    ),
                ),
            ),
        )
    }
}
