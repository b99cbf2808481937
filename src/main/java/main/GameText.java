/*
 * Holds the game's fixed display text as two position-indexed tables of string arrays: short hint
 * messages and multi-line character dialogues, with each row being the ordered lines for one
 * event. Both tables are built once when the class initializes, and the shown code never changes
 * them afterwards. Hints are reached through getHintGroup, while dialogues is package-private and
 * is read directly by code in the main package. Because rows are found by index alone, callers and
 * these tables must agree on every row's position.
 */
package main;

/**
 * Every member is static and the class is final, so the text is used through the class itself and
 * cannot be replaced by a subclass.
 */
public final class GameText {
    /**
     * Seven rows, indexed 0 to 6, each holding exactly one string, so a hint always shows as a
     * single entry even though it is stored as an array. The row shape matches dialogues, so the
     * same line-stepping code can read either table. Line breaks inside a hint come from embedded
     * \n sequences, as in row 2, rather than from extra array elements. A new hint appended at the
     * end keeps earlier indexes valid, but inserting one in the middle shifts the index of every
     * later hint.
     */
    private static String[][] hints = {
        {"Di chuyển các phím mũi tên trái và phải để di chuyển, phải kích đúp vào để chạy liên tục. Các phím mũi tên trên nhảy, các phím đánh.: 1,3 chính hướng cho các bước nhảy xiên."},
        {""},
        {"Hộp quý! \n \n Nhấn vào chính khí , khi đủ khí có thể mở hộp"},
        {"Chạm vào cột cờ trong cảnh khi cờ lên để đánh dấu vị trí, nếu rơi vào vách đá, bạn sẽ sự hồi sinh tại đấy. Và mất ít tiền và sinh mệnh."},
        {"Đừng lo , một chúc nữa sẽ có chuyên cơ đến đón ta"},
        {"Diễm mang phong ma nhận giao cho tào công công ."},
        {"Diễm: Đáng giận, phải diệt trừ tên khốn súc sinh đó? Không có cách nào khác."},
    };

    /**
     * One row per event kind, each holding that kind's lines in display order. Rows range from zero
     * lines (row 1) to seven lines, so code that reads a row must check its length before taking
     * element 0. Rows 4 and 5 hold the same single line. Rows run from 0 to 21, and both tables
     * are looked up by position, so inserting or removing a row shifts every row after it.
     */
    static String[][] dialogues = {
        {"Tào công công: Giao ra phong ma nhận, ta tha cho ngươi.",
            "Diễm: Phong ma nhận là chi bảo gia truyền nhà ta, sao dễ dàng giao cho người khác.",
            "Tào công công: Dám bám theo ta à , ta thấy ngươi không muốn sống rồi.",
            "Diễm: Tố văn tào công công làm việc tâm ngoan thủ lạt, ta có thể nào chẳng biết? Chẳng qua, làm ta đem phong ma nhận giao cho ngươi? A a, đừng có nằm mơ.",
            "Tào công công: Ta niệm tình ngươi là sát thủ có tài, vốn định đối với ngươi tôn trọng, ngươi không uống rượu mời mà lại thích uống rượu phạt.",
            "Diễm: Sát thủ? Quả thật là cái làm cho người ta suy nghĩvề cách xưng hô.",
            "Tào công công: Ngươi nghĩ rằng ta không có phòng bị ngươi à>",
        },
        {
        },
        {"Diễm: Tiểu điệp!!!",
            "Tiểu điệp: Diễm, để ta một mình, ngươi mau đi đi.",
            "Tào công công: Ha ha ha, nhanh giao ra phong ma nhận, bằng không ta sẽ giết cô ta.",
            "Diễm: Nghĩa là.... !",
            "Tào công công: Ta hành xử giang hồ thế nào , ngươi cũng biết chứ , ha ha. Mau giao ra đây, bằng không....",
            "Diễm: Từ từ.",
        },
        {"Thôn trưởng: A diễm à, ngươi  tốt lắm ,muốn lật đổ triều đình đúng không?",
            "Diễm: ah, ta không thể rời khỏi đâu tiểu điệp mặc kệ ta.",
            "Thôn trưởng: nhưng là......, ai...!!",
            "Diễm: Thôn trưởng yên tâm, lần này  đi ta cũng không hẹn ngày trở lại.",
            "Thôn trưởng: Đúng là thế , ta cũng là nhìn thấy tiểu điệp lớn, thôn này vốn ít người , cẩn thận , nghe nói tào công công cũng là cái lũ vũ sĩ. Không biết hắn lần này tìm được phong ma nhận thì chuyện gì sẽ xảy ra. ",
            "Diễm: ah, ta biết. Ta sẽ đi. Thôn trưởng bảo trọng."},
        {"Bối nhân suy: Vận khí quá kém, xuất môn đã bị đả kiếp, hay là tại thôn nhân lí làm điểm tiểu bổn sinh ý ba"},
        {"Bối nhân suy: Vận khí quá kém, xuất môn đã bị đả kiếp, hay là tại thôn nhân lí làm điểm tiểu bổn sinh ý ba"},
        {"Diễm: Xem ra tào công công đã phái xuất binh lực đối phó ta. Tiểu điệp, mặc kệ có bao nhiêu khó khăn, ta phải cứu nàng khỏi tay ác nhân, chờ ta."},
        {
            "Y Phục bộ thương nhân: Tám cát, ta chờ ngươi thật lâu.",
            "Diễm: Không thể tưởng tượng được tám cát cũng là tên bán nước.",
            "Y Phục bộ thương nhân: Tào công công đã cùng thiên hoàng liên thủ khống chế triều chính, lần này mời ta đến  chính là diệt trừ ngươi.",
            "Diễm: Không ai có thể ngăn cản ta cứu tiểu điệp, chỉ khi ta chết."
        },
        {"Diễm: Rốt cục đáo tử vong rừng rậm, một khi đã khiếu tử vong rừng rậm, cái tên thái giám đã sai nhiều binh lực cùng cơ quan, ta đắc cẩn thận càng phải cẩn thận."},
        {"Diễm: Tào công công, ta đến đây.",
            "Tào công công: Oh! Thực không hổ là sát thủ, quả nhiên danh bất hư truyền.",
            "Diễm: Hãy bớt sàm ngôn đi, ? Mau đưa trả người.",
            "Tào công công: Ngươi đang lo lắng à!"},
        {"Tiểu điệp: A diễm, ngươi mau đi, không cần lo cho ta."},
        {"Diễm: Tiểu điệp, tiểu điệp.",
            "Diễm: Đáng giận, mau đem tiểu điệp trả cho ta.",
            "Tào công công: Giết! Hãy hỏi qua thanh kiếm của ta.",
            "Diễm: Ngươi!",
            "Tào công công: Ta có thể hoàn toàn nắm giữ uy lực của phong ma nhận , vừa lúc lấy ngươi làm làm vật thí nghiệm. Hừ hừ.",
            "Diễm: Đáng ghét chính là tên thái giám chết bầm, phóng ngựa đi tới đó.",
            "Tào công công: Xem kiếm ta đây.",
        },
        {"Quan binh giáp: A? Tào, tào, tào công công tử.",
            "Quan binh ất: Không, không thể nào, sao lại có thể.",
            "Diễm:  Thả người ngay lập tức.",
            "Quan binh giáp: Chạy cũng chết, không chạy cũng chết, ta với ngươi bính.",
        },
        {"Quan binh giáp: A!!!"},
        {"Quan binh ất: A, a! Mau chạy a!!!!"},
        {"Diễm: Tiểu điệp, nàng k sao chứ?",
            "Tiểu điệp: A diễm ca. Cám ơn huynh đã cứu ta.Nhưng huynh là ngươi giết tào công công, triều đình có buông tha chúng ta chăng?",
            "Diễm: Hoàn toàn sai, ta giết hắn, triều đình chẳng những sẽ không theo đuổi ta, ngược lại còn có thể cảm tạ ta . Từ nay về sau, nàng cùng ta cùng nhau ẩn cư núi rừng, không màng thế sự, sinh nhân dục nữ, được hem?",
            "Tiểu điệp:( Mặt đỏ tai hồng) ah!"
        },
        {"Tào công công: Cho ngươi nếm thử,chút uy lực của ma kiếm!!!"},
        {"Diễm: Đã đáo sa mạc. Sa mạc thổ nhưỡng xem ra không ít lưu sa, ta phải cẩn thận"},
        {"Diễm: Không xong, một khi đã tại lưu sa trung gặp được  độc vật, không có cách khác. Chỉ có thể giết hết"},
        {"Diễm: Ta nghĩtriều đình đích đã nằm trong tay lão ta? Tào công công xem ra ngươi đã nắm bắt về ta đã như lòng bàn tay"},
        {"Diễm: Như thế nào dọc theo đường đi như vậy rất đông Ninja. Sự tình không sai."},
        {"Diễm: Mau buông cô ta ra.",
            "Tào công công: Sớm để làm gì ? , sẽ có như vậy nhiều chuyện vui, ha ha, ta hiện tại lại không nghĩlà sẽ thả người, chẳng qa ta thấy thanh thản, không nghĩgiết cô ta , ta muốn dùng  thanh kiếm  tra tấn tử các ngươi, tưởng cứu người là dễ à, đến tìm ta ở vùng rừng rậm đi. Ha ha ha ha.",
            "Diễm: Đáng ghét."},
    };

    /**
     * Returns the row array itself rather than a copy, so anything a caller writes into it changes
     * the text that every later caller sees. Valid indexes are 0 to 6. A negative index, or any
     * index of 7 or more, throws ArrayIndexOutOfBoundsException instead of returning null. For
     * example, getHintGroup(2) yields a one-element array whose single string splits into three
     * display lines at its \n breaks.
     */
    static String[] getHintGroup(int index) {
        // The result always has length 1 for the current table, but callers that loop over its
        // length keep working if a row later gains more lines.
        return hints[index];
    }
}
