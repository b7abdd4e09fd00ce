/*
 * Module class extending c_2. At construction it passes the version object from Jsr310Versions to
 * super, then registers a handler object for each of fourteen java.time types through each of g, j
 * and h, plus one more through i for ZonedDateTime. Its d override runs the superclass step, then
 * hands context an anonymous subclass.
 */
package app.jsr310;

import d3.o_2;

import i3.n_2;
import i3.q_2;
import i3.r_2;
import i3.s_2;
import i3.t_2;
import i3.u_2;
import i3.v_2;
import i3.w_2;
import i3.x_2;

import j3.d_2;
import j3.f_2;
import j3.g_2;
import j3.h_2;
import j3.m_2;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import k3.e_2;
import k3.i_2;
import k3.j_2;
import k3.k_2;
import k3.l_2;
import k3.p_2;

import z2.c_2;

public final class Jsr310Module extends c_2 {
    private static final long serialVersionUID = 1L;

    /**
     * Most registrations reuse static instances. In the j group, Period and ZoneOffset get new o_2
     * objects built with their class, and ZoneId gets a new k3.t_2.
     */
    public Jsr310Module() {
        super(Jsr310Versions.version);
        g(Instant.class, n_2.A);
        g(OffsetDateTime.class, n_2.B);
        g(ZonedDateTime.class, n_2.C);
        g(Duration.class, i3.a_2.q);
        g(LocalDateTime.class, s_2.t);
        g(LocalDate.class, r_2.t);
        g(LocalTime.class, t_2.t);
        g(MonthDay.class, u_2.s);
        g(OffsetTime.class, v_2.s);
        g(Period.class, q_2.r);
        g(Year.class, w_2.s);
        g(YearMonth.class, x_2.s);
        // In this group, Period, ZoneId and ZoneOffset all come from fields of q_2.
        g(ZoneId.class, q_2.s);
        g(ZoneOffset.class, q_2.t);
        j(Duration.class, k3.a_2.r);
        j(Instant.class, e_2.v);
        j(LocalDateTime.class, j_2.r);
        j(LocalDate.class, i_2.r);
        j(LocalTime.class, k_2.r);
        j(MonthDay.class, l_2.r);
        j(OffsetDateTime.class, p_2.v);
        j(OffsetTime.class, k3.q_2.r);
        j(Period.class, new o_2(Period.class));
        j(Year.class, k3.s_2.r);
        j(YearMonth.class, k3.r_2.r);
        j(ZonedDateTime.class, k3.x_2.w);
        j(ZoneId.class, new k3.t_2());
        j(ZoneOffset.class, new o_2(ZoneOffset.class));
        i(ZonedDateTime.class, l3.a_2.b);
        h(Duration.class, j3.a_2.a);
        h(Instant.class, j3.b.a);
        h(LocalDateTime.class, j3.e_2.a);
        h(LocalDate.class, d_2.a);
        h(LocalTime.class, f_2.a);
        h(MonthDay.class, g_2.a);
        h(OffsetDateTime.class, h_2.a);
        h(OffsetTime.class, j3.i_2.a);
        h(Period.class, j3.j_2.a);
        h(Year.class, j3.k_2.a);
        h(YearMonth.class, j3.l_2.a);
        h(ZonedDateTime.class, j3.o_2.a);
        h(ZoneId.class, m_2.a);
        h(ZoneOffset.class, j3.n_2.a);
    }

    @Override
    public void d(com.fasterxml.jackson.databind.p_2.a_2 context) {
        // super.d runs first, so its setup on context comes before the added object.
        super.d(context);
        // The anonymous subclass has an empty body, so it overrides nothing of its parent.
        context.c(new com.fasterxml.jackson.databind.deser.i_2.a_2() {
        });
    }
}
